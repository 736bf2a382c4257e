/*
 * Edits three options stored in Game (sound, vibration and a difficulty level from 1 to 3) through
 * a cursor that moves over three rows. handleKey changes either the cursor row or the option under
 * it, then calls saveSettings, so the record store is rewritten after every key. paint reads the
 * same Game fields and therefore always shows the current values. The three images are loaded in
 * the constructor and dropped by releaseImages, and paint needs all three.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/** Settings screen: sound, vibration, and difficulty options. */
public final class SettingsScreen {
    /**
     * 0 is sound, 1 vibration and 2 difficulty; the row wraps within 0 to 2 and picks the cursor's
     * y position of 100, 130 or 160.
     */
    private int selectedRow;
    private Image backgroundImage;
    private Image checkImage;
    private Image cursorImage;

    /**
     * Overwrites record 1 of store vp008 with four fields in order: sound and vibration as
     * booleans, then speedLevel and mode as single bytes. The store is opened with creation turned
     * off, so the store and record 1 must already exist. Any failure is only printed, and in that
     * case the previously saved record stays as it was.
     */
    public static void saveSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("vp008", false);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeBoolean(Game.soundEnabled);
            out.writeBoolean(Game.vibrateEnabled);
            out.writeByte(Game.speedLevel);
            out.writeByte(Game.mode);
            byte[] data = buffer.toByteArray();
            store.setRecord(1, data, 0, data.length);
            buffer.close();
            out.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SettingsScreen() {
        this.selectedRow = 0;
        this.checkImage = Game.loadImage("dchoose");
        this.backgroundImage = Game.loadImage("bgChoose");
        this.cursorImage = Game.loadImage("cursor");
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.drawImage(this.backgroundImage, -10, 0, 0);
        g.setColor(0xffffff);
        g.drawString("设置", 10, 0, 0);
        g.drawString("音效设置：", 40, 100, 0);
        g.drawString("开", 130, 100, 0);
        g.drawString("关", 170, 100, 0);
        // Each row first draws frame 1 in both boxes, then frame 0 over the box that matches the
        // value: x 150 under 开 for on, x 190 under 关 for off.
        Game.drawFrame(this.checkImage, 1, 150, 105, 9, 8, 0, g);
        Game.drawFrame(this.checkImage, 1, 190, 105, 9, 8, 0, g);
        if (Game.soundEnabled) {
            Game.drawFrame(this.checkImage, 0, 150, 105, 9, 8, 0, g);
        } else {
            Game.drawFrame(this.checkImage, 0, 190, 105, 9, 8, 0, g);
        }
        g.drawString("震动设置：", 40, 130, 0);
        g.drawString("开", 130, 130, 0);
        g.drawString("关", 170, 130, 0);
        Game.drawFrame(this.checkImage, 1, 150, 135, 9, 8, 0, g);
        Game.drawFrame(this.checkImage, 1, 190, 135, 9, 8, 0, g);
        if (Game.vibrateEnabled) {
            Game.drawFrame(this.checkImage, 0, 150, 135, 9, 8, 0, g);
        } else {
            Game.drawFrame(this.checkImage, 0, 190, 135, 9, 8, 0, g);
        }
        g.drawString("难度调节：", 40, 160, 0);
        // Only levels 1 to 3 have a label, and any other value draws nothing; clampDifficulty
        // keeps every edit made here inside that range.
        switch (Game.speedLevel) {
            case 1:
                g.drawString("~简单~", 140, 160, 0);
                break;
            case 2:
                g.drawString("~普通~", 140, 160, 0);
                break;
            case 3:
                g.drawString("~困难~", 140, 160, 0);
                break;
        }
        switch (this.selectedRow) {
            case 0:
                g.drawImage(this.cursorImage, 15, 100, 0);
                break;
            case 1:
                g.drawImage(this.cursorImage, 15, 130, 0);
                break;
            case 2:
                g.drawImage(this.cursorImage, 15, 160, 0);
                break;
        }
        // The background is drawn a second time, mirrored, with its top-left at x 10 and 20 px
        // above the bottom, while the back label 返回 sits 50 px in from the right edge.
        Actor.drawRegion(g, this.backgroundImage, 0, 0,
                this.backgroundImage.getWidth(), this.backgroundImage.getHeight(),
                Sprite.TRANS_MIRROR, 10, Game.screenHeight - 20, 0);
        g.drawString("返回", Game.screenWidth - 50, Game.screenHeight - 20,
                0);
    }

    /**
     * -1 and -2 move the row with wrap-around. -3 picks the left choice (on, or one level lower)
     * and -4 the right choice (off, or one level higher). -5 flips on and off, or steps the
     * difficulty up. saveSettings runs after every key, including keys that changed nothing.
     */
    public final void handleKey(int key) {
        switch (key) {
            case -1:
                this.selectedRow--;
                if (this.selectedRow < 0) {
                    this.selectedRow = 2;
                }
                break;
            case -2:
                this.selectedRow++;
                if (this.selectedRow > 2) {
                    this.selectedRow = 0;
                }
                break;
            case -3:
                switch (this.selectedRow) {
                    case 0:
                        Game.soundEnabled = true;
                        break;
                    case 1:
                        Game.vibrateEnabled = true;
                        break;
                    case 2:
                        // Stepping down from 1 gives 0, which clampDifficulty turns into 3.
                        Game.speedLevel--;
                        clampDifficulty();
                        break;
                }
                break;
            case -4:
                switch (this.selectedRow) {
                    case 0:
                        Game.soundEnabled = false;
                        break;
                    case 1:
                        Game.vibrateEnabled = false;
                        break;
                    case 2:
                        Game.speedLevel++;
                        clampDifficulty();
                        break;
                }
                break;
            case -5:
                switch (this.selectedRow) {
                    case 0:
                        if (Game.soundEnabled) {
                            Game.soundEnabled = false;
                        } else {
                            Game.soundEnabled = true;
                        }
                        break;
                    case 1:
                        if (Game.vibrateEnabled) {
                            Game.vibrateEnabled = false;
                        } else {
                            Game.vibrateEnabled = true;
                        }
                        break;
                    case 2:
                        Game.speedLevel++;
                        clampDifficulty();
                        break;
                }
                break;
        }
        saveSettings();
    }

    /**
     * Wraps speedLevel around the range 1 to 3: any value above 3 becomes 1, and 0 or below
     * becomes 3.
     */
    private static void clampDifficulty() {
        if (Game.speedLevel > 3) {
            Game.speedLevel = 1;
        }
        if (Game.speedLevel <= 0) {
            Game.speedLevel = 3;
        }
    }

    /**
     * paint uses all three images, so it must not run after this; MainMenu calls this only at the
     * same moment it switches back to its own view.
     */
    public final void releaseImages() {
        this.backgroundImage = null;
        this.checkImage = null;
        this.cursorImage = null;
    }
}
