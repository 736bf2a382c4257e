/*
 * Runs the title menu as one integer state machine shared by update, keyPressed and paint. The
 * constructor restores sound, vibration, speed and mode from a record store, and every instance
 * then starts in state 21, which loads images and fades in. The selection bar slides in (94, 93),
 * waits for keys (11), slides out and back when the cursor moves (95), blinks on confirm (12,
 * advanced inside paint) and fades out (6). It then hands over to the game, a sub-screen, the
 * about page or the exit dialog. Sub-screens receive forwarded keys and paints while update idles.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class MainMenuScreen extends Game {
   
    /**
     * Counts updates in the two splash states; each splash lasts 30 of them.
     */
    private long ticks;
    private Image bgImage = null;
    private Image bgChoose = null;
    private Image bg = null;
    private Image about;
    private Image splash = null;
    private Image menuFont = null;
    private int selectedMenu = 0;
    /**
     * Shared by update, keyPressed and paint, so a new state needs a case in each method that
     * should react to it.
     */
    private int state;
    /**
     * Fade value given to fillAlphaRect. It runs from 255 down to 0 on entry and back up to 255
     * before leaving.
     */
    private int fadeAlpha = 255;
    /**
     * Intro rows start 80 pixels left of their rest position 10, so four 20-pixel steps land
     * exactly on 10; state 10 tests for equality, so the start and step must keep every row on
     * that grid.
     */
    private int rowX0 = -70;
    private int rowX1 = rowX0;
    private int rowX2 = rowX0;
    private int rowX3 = rowX0;
    private int rowX4 = rowX0;
    private int rowX5 = rowX0;
    private int blinkStep;
    private int blinkCount;
    /**
     * Created in state 6 and driven only from keyPressed and paint while states 98, 97 and 96 are
     * active.
     */
    private ShopScreen savedGames;
    private SettingsScreen settings;
    private HelpScreen help;
    /**
     * Position of the selected row's label and highlight bar: at rest they sit at 10 and -200 (off
     * screen), and fully shown at 45 and -10.
     */
    private int labelX = 10;
    private int barX = -200;
    /**
     * Row chosen by the cursor keys; it becomes selectedMenu only when the slide-out in state 95
     * ends, so the bar leaves from the old row and comes back on the new one.
     */
    private int next;
    private Dialog dialog;
    /**
     * Set to 35 by any key in state 11 and cleared by the next paintMenuSlide.
     */
    private int param;

    public MainMenuScreen(int startState) {
        byte[] record = null;
        RecordStore store = null;
        boolean loaded = false;
        // load the saved settings, or store the current ones when none exist yet
        try {
            // Record 1 holds two booleans and two bytes in the order written below; opening with
            // false throws when the store is absent, so control falls through to the create path.
            store = RecordStore.openRecordStore("vp008", false);
            record = store.getRecord(1);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
            DataInputStream dataInput = new DataInputStream(byteInput);
            soundEnabled = dataInput.readBoolean();
            vibrateEnabled = dataInput.readBoolean();
            speedLevel = dataInput.readByte();
            mode = dataInput.readByte();
            dataInput.close();
            byteInput.close();
            loaded = true;
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        if (!loaded) {
            try {
                // Saves the current static settings so the next start can read them back.
                RecordStore newStore = RecordStore.openRecordStore("vp008", true);
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                dataOutput.writeBoolean(soundEnabled);
                dataOutput.writeBoolean(vibrateEnabled);
                dataOutput.writeByte(speedLevel);
                dataOutput.writeByte(mode);
                byte[] bytes = byteOutput.toByteArray();
                newStore.addRecord(bytes, 0, bytes.length);
                byteOutput.close();
                dataOutput.close();
                newStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every instance starts in state 21, so the first update loads the menu images and begins
        // the fade-in from fadeAlpha 255.
        this.state = 21;
        this.blinkStep = 0;
        this.blinkCount = 0;
        this.fadeAlpha = 255;
        resetRows();
        if (this.state == 0) {
            this.splash = loadImage("logo");
        }
    }

    private void resetRows() {
        this.rowX0 = -70;
        this.rowX1 = this.rowX0;
        this.rowX2 = this.rowX0;
        this.rowX3 = this.rowX0;
        this.rowX4 = this.rowX0;
        this.rowX5 = this.rowX0;
    }

    /**
     * Seven rows 20 pixels apart from y 160, each cut from a seventh of the font sheet. Only the
     * selected row uses the moving labelX and the bar at barX, drawn two pixels above its label;
     * for row 3 the label is at y 220 and the bar at 218. Every other label stays at x 10.
     */
    private void paintMenuSlide(Graphics graphics) {
        graphics.drawImage(this.bgImage, 0, 0, 0);
        graphics.drawImage(this.bg, 10, 80, 0);
        for (int k = 0; k < 7; k++) {
            if (this.selectedMenu == k) {
                graphics.drawImage(this.bgChoose, this.barX, 158 + k * 20, 0);
                drawFrame(this.menuFont, 0, this.labelX, 160 + k * 20, this.menuFont.getWidth(), this.menuFont.getHeight() / 7, k, graphics);
            } else {
                drawFrame(this.menuFont, 0, 10, 160 + k * 20, this.menuFont.getWidth(), this.menuFont.getHeight() / 7, k, graphics);
            }
        }
        if (this.param == 35) {
            this.param = 0;
        }
    }

    /**
     * Intro layout: six rows from y 180, 20 apart, each at its own sliding offset and cut from a
     * sixth of the font sheet.
     */
    private void paintMenuIntro(Graphics graphics) {
        graphics.drawImage(this.bgImage, 0, 0, 0);
        graphics.drawImage(this.bg, 10, 80, 0);
        drawFrame(this.menuFont, 0, this.rowX0, 180, this.menuFont.getWidth(), this.menuFont.getHeight() / 6, 0, graphics);
        drawFrame(this.menuFont, 0, this.rowX1, 200, this.menuFont.getWidth(), this.menuFont.getHeight() / 6, 1, graphics);
        drawFrame(this.menuFont, 0, this.rowX2, 220, this.menuFont.getWidth(), this.menuFont.getHeight() / 6, 2, graphics);
        drawFrame(this.menuFont, 0, this.rowX3, 240, this.menuFont.getWidth(), this.menuFont.getHeight() / 6, 3, graphics);
        drawFrame(this.menuFont, 0, this.rowX4, 260, this.menuFont.getWidth(), this.menuFont.getHeight() / 6, 4, graphics);
        drawFrame(this.menuFont, 0, this.rowX5, 280, this.menuFont.getWidth(), this.menuFont.getHeight() / 6, 5, graphics);
    }

    @Override
	public final void update() {
        switch (this.state) {
            // First logo for 30 updates, then the second for 30 more, after which the images load
            // and the fade-in starts.
            case 0:
                this.ticks += 1L;
                if (this.ticks >= 30L) {
                    this.ticks = 0L;
                    this.splash = loadImage("logo2");
                    this.state = 1;
                }
                break;
            case 1:
                this.ticks += 1L;
                if (this.ticks >= 30L) {
                    this.ticks = 0L;
                    this.splash = null;
                    loadImages();
                    this.state = 2;
                }
                break;
            case 2:
                // Fades in by 20 per update: 255 minus 13 steps is -5, clamped to 0, so the fade
                // takes 13 updates before the music starts and the bar slides in.
                this.fadeAlpha -= 20;
                if (this.fadeAlpha <= 0) {
                    this.fadeAlpha = 0;
                    loadMusic("14", 1, false);
                    playMusic();
                    this.state = 94;
                }
                break;
            // States 3, 4, 5, 7, 8 and 9 each push a growing set of leading intro rows 20 pixels
            // right and pass on (3 to 4 to 10, 5 to 7 to 8 to 9 to 10); state 10 then steps the
            // rows still short of 10.
            case 3:
                this.rowX0 += 20;
                this.state = 4;
                break;
            case 4:
                this.rowX0 += 20;
                this.rowX1 += 20;
                this.state = 10;
                break;
            case 5:
                this.rowX0 += 20;
                this.rowX1 += 20;
                this.rowX2 += 20;
                this.state = 7;
                break;
            case 6:
                // Fades out by 20 from 0; after 13 updates 260 is clamped to 255, and only a fully
                // covered screen opens the chosen entry.
                this.fadeAlpha += 20;
                if (this.fadeAlpha >= 255) {
                    this.fadeAlpha = 255;
                    // Entries that leave the menu set state 100 or replace ScreenManager.current;
                    // sub-screens get 98, 97 and 96, and the about page 99. Entry 6 opens the exit
                    // dialog and returns early, which skips stopMusic, so the music keeps playing
                    // only behind that dialog.
                    switch (this.selectedMenu) {
                        case 0:
                            this.state = 100;
                            releaseImages();
                            ScreenManager.current = new GameScreen((byte) 0);
                            break;
                        case 1:
                            this.savedGames = new ShopScreen();
                            this.state = 98;
                            break;
                        case 2:
                            peltevel.Service service = peltevel.ServiceFactory.getInstance();
                            service.start(MMORPGMidlet.instance);
                            this.state = 100;
                            break;
                        case 3:
                            this.settings = new SettingsScreen();
                            this.state = 97;
                            break;
                        case 4:
                            this.help = new HelpScreen();
                            this.state = 96;
                            break;
                        case 5:
                            this.state = 99;
                            break;
                        case 6:
                            this.dialog = new Dialog();
                            this.state = 199;
                            return;
                        default:
                            break;
                    }
                    stopMusic();
                }
                break;
            case 7:
                this.rowX0 += 20;
                this.rowX1 += 20;
                this.rowX2 += 20;
                this.rowX3 += 20;
                this.state = 8;
                break;
            case 8:
                this.rowX0 += 20;
                this.rowX1 += 20;
                this.rowX2 += 20;
                this.rowX3 += 20;
                this.rowX4 += 20;
                this.state = 9;
                break;
            case 9:
                this.rowX0 += 20;
                this.rowX1 += 20;
                this.rowX2 += 20;
                this.rowX3 += 20;
                this.rowX4 += 20;
                this.rowX5 += 20;
                this.state = 10;
                break;
            case 10:
                // Rows already at 10 stay put; the state moves on only once all six have arrived.
                if (this.rowX0 != 10) {
                    this.rowX0 += 20;
                }
                if (this.rowX1 != 10) {
                    this.rowX1 += 20;
                }
                if (this.rowX2 != 10) {
                    this.rowX2 += 20;
                }
                if (this.rowX3 != 10) {
                    this.rowX3 += 20;
                }
                if (this.rowX4 != 10) {
                    this.rowX4 += 20;
                }
                if (this.rowX5 != 10) {
                    this.rowX5 += 20;
                }
                if ((this.rowX0 == 10) && (this.rowX1 == 10) && (this.rowX2 == 10) && (this.rowX3 == 10)
                        && (this.rowX4 == 10) && (this.rowX5 == 10)) {
                    this.state = 11;
                }
                break;
            case 11:
            // State 11 waits for keys and state 12 is advanced by paint, so update has nothing to
            // do here.
            case 12:
                break;
            case 21:
                // Loads the images in a single update and goes straight to the fade-in.
                loadImages();
                this.state = 2;
                break;
            case 93:
                this.barX += 40;
                if (this.barX >= -10) {
                    this.barX = -10;
                    this.state = 11;
                }
                break;
            case 94:
                // Slide-in: labelX goes 10, 25, 40, then 55 is clamped to 45 (3 ticks), which leaves
                // barX at -80. State 93 then moves barX to -40, and 0 is clamped to -10.
                this.labelX += 15;
                this.barX += 40;
                if (this.labelX >= 45) {
                    this.labelX = 45;
                    this.state = 93;
                }
                break;
            case 95:
                // Slide-out: from -10, barX needs 5 ticks to reach -200, and labelX returns to 10 on
                // the way.
                this.barX -= 40;
                this.labelX -= 15;
                if (this.labelX <= 10) {
                    this.labelX = 10;
                }
                // The selection changes only here, after which state 94 slides the bar in on the
                // new row.
                if (this.barX <= -200) {
                    this.barX = -200;
                    this.state = 94;
                    this.selectedMenu = this.next;
                }
                break;
            case 96:
            case 97:
            case 98:
                break;
            case 199:
                // The dialog result is polled every update: 1 returns to the fade-in, 2 opens a
                // platform request and quits, 3 quits directly, and any other value leaves the
                // dialog open.
                if (this.dialog.result == 1) {
                    resetRows();
                    this.state = 2;
                    this.dialog.close();
                    this.dialog = null;
                } else if (this.dialog.result == 2) {
                    try {
                        // A failed request is only printed, so the quit below still happens.
                        MMORPGMidlet.instance.platformRequest("http://portal.example/go/page ");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.state = 200;
                    this.dialog.close();
                    releaseImages();
                    MMORPGMidlet.quitApp();
                } else if (this.dialog.result == 3) {
                    this.state = 200;
                    releaseImages();
                    MMORPGMidlet.quitApp();
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Keys arrive after translateKey. States not listed here, including the slide states 93 to 95,
	 * ignore input, so the cursor cannot move again mid-slide.
	 */
	public final void keyPressed(int keyCode) {
        int code = translateKey(keyCode);
        switch (this.state) {
            // -6 turns sound on and -7 off, and both go to state 21; settings are saved after
            // every key in this state, including keys that change nothing.
            case 20:
                if (code == -6) {
                    soundEnabled = true;
                    this.state = 21;
                } else if (code == -7) {
                    soundEnabled = false;
                    this.state = 21;
                }
                SettingsScreen.saveSettings();
                break;
            case 11:
                switch (code) {
                    // -5 confirms and starts the blink; -1 and -2 step next back or forward with
                    // wrap-around between 0 and 6, so it always names one of the seven rows, and
                    // start the slide-out.
                    case -5:
                        this.state = 12;
                        break;
                    case -1:
                        this.next -= 1;
                        if (this.next < 0) {
                            this.next = 6;
                        }
                        this.state = 95;
                        break;
                    case -2:
                        this.next += 1;
                        if (this.next > 6) {
                            this.next = 0;
                        }
                        this.state = 95;
                        break;
                }
                this.param = 35;
                break;
            case 96:
                // Help sees every key, back included, before the menu checks -7 and returns to the
                // fade-in.
                this.help.handleKey(code);
                if (code == -7) {
                    resetRows();
                    this.state = 2;
                    this.help.clearBackground();
                }
                break;
            case 97:
                // On -7 the settings images are released and the fade-in is set up before
                // handleKey runs with the same key.
                if (code == -7) {
                    resetRows();
                    this.state = 2;
                    this.settings.releaseImages();
                }
                this.settings.handleKey(code);
                break;
            default:
                break;
            case 98:
                // The shop handles the key first; confirming with -6 or -5 starts the game only
                // once it has a selection, which is handed to the new GameScreen.
                this.savedGames.keyPressed(code);
                if (((code == -6) || (code == -5)) && (this.savedGames.selected != null)) {
                    this.state = 100;
                    this.savedGames.close();
                    this.fadeAlpha = 255;
                    releaseImages();
                    ScreenManager.current = new GameScreen(this.savedGames.selected);
                }
                if (code == -7) {
                    // Going back resets the rows and fades in again. This relies on fadeAlpha still
                    // being 255 from the fade-out.
                    resetRows();
                    this.state = 2;
                    this.savedGames.close();
                }
                break;
            case 99:
                if (code == -7) {
                    // A fresh menu reads the stored settings again and restarts at state 21.
                    ScreenManager.current = new MainMenuScreen(21);
                }
                break;
            case 199:
                this.dialog.keyPressed(code);
        }
    }

    @Override
	public final void keyReleased(int keyCode) {
    }

    @Override
	public final void paint(Graphics graphics) {
        // Clears to black first, so states without a case below show a black screen.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        switch (this.state) {
            case 0:
            case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.splash, (screenWidth - this.splash.getWidth()) / 2, (screenHeight - this.splash.getHeight()) / 2, 0);
                break;
            case 2:
                paintMenuIntro(graphics);
                // The menu is drawn under the fade overlay while fadeAlpha counts down.
                fillAlphaRect(this.fadeAlpha, screenWidth, screenHeight, graphics);
                break;
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                paintMenuIntro(graphics);
                break;
            case 6:
                // The fade overlay is drawn over the slide layout, so the chosen row keeps its
                // highlight while the screen darkens.
                paintMenuSlide(graphics);
                fillAlphaRect(this.fadeAlpha, screenWidth, screenHeight, graphics);
                break;
            case 11:
            case 93:
            case 94:
            case 95:
                paintMenuSlide(graphics);
                break;
            case 12:
                graphics.drawImage(this.bgImage, 0, 0, 0);
                graphics.drawImage(this.bg, 10, 80, 0);
                boolean finished = false;
                for (int k = 0; k < 7; k++) {
                    if (this.selectedMenu == k) {
                        // the highlight blinks while the selection is confirmed
                        if (this.blinkStep < 2) {
                            graphics.drawImage(this.bgChoose, this.barX, 158 + k * 20, 0);
                        }
                        drawFrame(this.menuFont, 0, this.labelX, 160 + k * 20, this.menuFont.getWidth(), this.menuFont.getHeight() / 7, k, graphics);
                    } else {
                        drawFrame(this.menuFont, 0, 10, 160 + k * 20, this.menuFont.getWidth(), this.menuFont.getHeight() / 7, k, graphics);
                    }
                }
                // blinkStep cycles 0..3 and the bar shows on 0 and 1. Every full cycle adds one to
                // blinkCount. After 8 cycles (32 paints) the fade-out in state 6 begins.
                this.blinkStep += 1;
                if (this.blinkStep >= 4) {
                    this.blinkStep = 0;
                    this.blinkCount += 1;
                }
                if (this.blinkCount >= 8) {
                    this.blinkCount = 0;
                    this.blinkStep = 0;
                    finished = true;
                }
                // Paint, not update, moves to state 6, so the blink lasts 32 paints however often
                // update runs.
                if (finished) {
                    this.state = 6;
                }
                break;
            case 20:
                // The yes label on the left answers -6 and the no label on the right -7, as
                // handled in keyPressed state 20.
                graphics.setColor(16777215);
                drawWrappedText(graphics, "是否开启声音", 70, 130, 12);
                graphics.drawString("是", 0, screenHeight - 25, 0);
                graphics.drawString("否", screenWidth - 20, screenHeight - 25, 0);
                break;
            case 96:
                this.help.paint(graphics);
                break;
            case 97:
                this.settings.paint(graphics);
                break;
            case 98:
                this.savedGames.paint(graphics);
                break;
            case 99:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                // The about image is centred, with the bar under the title at the top and a
                // mirrored copy near the bottom behind the back label that -7 answers.
                graphics.drawImage(this.about, (screenWidth - this.about.getWidth()) / 2, (screenHeight - this.about.getHeight()) / 2, 0);
                graphics.drawImage(this.bgChoose, -10, 0, 0);
                graphics.drawString("关于", 0, 0, 0);
                Actor.drawRegion(graphics, this.bgChoose, 0, 0, this.bgChoose.getWidth(), this.bgChoose.getHeight(), Sprite.TRANS_MIRROR, 10, screenHeight - 23, 0);
                graphics.drawString("返回", screenWidth - 35, screenHeight - 23, 0);
                break;
            case 100:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 199:
                this.dialog.paint(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Drops the menu's image references before another screen takes over; loadImages must run
     * again before any menu state is painted.
     */
    private void releaseImages() {
        this.bgImage = null;
        this.bgChoose = null;
        this.menuFont = null;
        this.bg = null;
        this.about = null;
    }

    /**
     * Called from states 1 and 21 just before the fade-in, so every image the menu states draw is
     * ready.
     */
    private void loadImages() {
        this.bgImage = loadImage("bg2");
        this.bgChoose = loadImage("bgChoose");
        this.menuFont = loadImage("menuFont");
        this.bg = loadImage("bg");
        this.about = loadImage("about");
        loadImage("last");
        loadImage("yes");
        loadImage("no");
        loadImage("exit");
        loadImage("sure");
    }
}
