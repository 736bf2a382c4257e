package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One step of an event. Every kind is stored alike: the kind byte, a count byte and that many
 * shorts, a UTF string, then two byte arrays each after a length byte (0 for none). A finished
 * step hands on to the next with owner.setState(97).
 */
public final class EventScript {
    /** Text pages; fire turns a full page and ends the last one. */
    static final byte TEXT = 0;
    /** createSprite: the shorts in its argument order, the string its comma-separated events. */
    static final byte CREATE = 1;
    static final byte UPDATE = 2;
    /** startEventMap: map, player x and y, camera x and y; loading hands on. */
    static final byte MAP = 3;
    /** removeUnused: marks the event done. */
    static final byte DONE = 4;
    static final byte AUTO_ATTACK = 5;
    static final byte FLASHING = 6;
    static final byte BOSS_BAR = 7;
    static final byte FOG = 8;
    /** setState: 76 the save panel, 69 the ending, 77 game over; those states go on from there. */
    static final byte STATE = 9;

    public GameScreen owner;
    private byte kind;
    private short[] args;
    private String text;
    private byte[] spriteData;
    private byte[] userData;

    static EventScript read(DataInputStream in) throws java.io.IOException {
        EventScript script = new EventScript();
        script.kind = in.readByte();
        script.args = new short[in.readByte()];
        for (int i = 0; i < script.args.length; i++) {
            script.args[i] = in.readShort();
        }
        script.text = in.readUTF();
        script.spriteData = readBytes(in);
        script.userData = readBytes(in);
        return script;
    }

    private static byte[] readBytes(DataInputStream in) throws java.io.IOException {
        byte[] bytes = new byte[in.readByte()];
        in.readFully(bytes);
        return bytes.length == 0 ? null : bytes;
    }

    final void start() {
        finish();
    }

    /** Resets the text pages, so the step starts again from its first page. */
    final void finish() {
        Game.resetText();
        Game.stage = 0;
    }

    final void update() {
        short[] a = args;
        switch (kind) {
        case TEXT:
            return;
        case CREATE:
            owner.createSprite(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], spriteData, userData, a[8], a[9],
                    a[10], a[11], Game.split(text, ","), a[12], a[13]);
            break;
        case UPDATE:
            owner.updateSprite(a[0], a[1], a[2], a[3], spriteData, userData, a[4], a[5], a[6], a[7]);
            break;
        case MAP:
            owner.startEventMap(a[0], a[1], a[2], a[3], a[4]);
            return;
        case DONE:
            owner.removeUnused(a[0]);
            break;
        case AUTO_ATTACK:
            owner.setAutoAttack(a[0] == 1, a[1]);
            break;
        case FLASHING:
            owner.setFlashing(a[0] == 1);
            break;
        case BOSS_BAR:
            if (a[0] == 1) {
                GameScreen.showBossBar();
            } else {
                GameScreen.hideBossBar();
            }
            break;
        case FOG:
            GameScreen.setFog(a[0] == 1);
            break;
        case STATE:
            owner.setState((byte) a[0]);
            return;
        }
        owner.setState((byte) 97);
    }

    /** The scene once a map is loaded, black before; then a text page over it. */
    final void draw(Graphics g) {
        if (GameScreen.map != null) {
            owner.drawScene(g);
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        }
        if (kind != TEXT) {
            return;
        }
        int top = Game.screenHeight - GameScreen.tipImage.getHeight();
        g.drawImage(GameScreen.tipImage, 0, top, 0);
        g.setColor(0xffffff);
        g.setFont(Game.font);
        Game.stage = Game.drawTypewriterText(g, text, 16, 3, 8, top + 8, 18);
        if (Game.stage == 0) {
            Game.textCharCount++;
        } else {
            g.drawImage(GameScreen.selectArrowImage, Game.screenWidth - 8, Game.screenHeight - 8, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    final void keyPressed(int keyCode) {
        if (kind != TEXT || keyCode != -5) {
            return;
        }
        if (Game.stage == 1) {
            Game.nextTextPage();
            Game.stage = 0;
        } else if (Game.stage == 2) {
            owner.setState((byte) 97);
        }
    }

    /** No step waits for a key to be let go. */
    final void keyReleased(int keyCode) {
    }
}
