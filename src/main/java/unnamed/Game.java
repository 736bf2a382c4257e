/*
 * Static helpers and shared state for the game's screens. They draw single cells of sprite sheets
 * and digit strips by clipping the Graphics, show text in a typewriter style, play music through
 * one shared Player, load images, pick random numbers, split strings and decode little-endian
 * values. Subclasses supply update, paint and the two key handlers. drawTypewriterText only reads
 * the textCharCount and textPage counters, and resetText and nextTextPage zero or advance them.
 * Music is loaded with loadMusic, started with playMusic and released with stopMusic.
 */
package unnamed;

import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class Game
{
	public abstract void update();
    public abstract void paint(Graphics g);
    public abstract void keyPressed(int keyCode);
    public abstract void keyReleased(int keyCode);

    // Fills a width x height area at the origin with translucent black
    public static void fillAlphaRect(int alpha, int width, int height, Graphics g)
    {
        // A new buffer of width*height pixels is allocated on each call. The RGB bits stay zero,
        // so only the alpha byte varies: alpha 128 gives 0x80000000, which is half-transparent
        // black.
        int pixels[] = new int[width * height];
        for(int n = 0; n < pixels.length; n++)
        {
            pixels[n] = alpha << 24;
        }
        // processAlpha is true, so drawRGB blends the pixels over what is already drawn rather
        // than painting solid black. The scan length equals width because the rows are packed with
        // no gaps.
        g.drawRGB(pixels, 0, width, 0, 0, width, height, true);
    }

    public static void log(String s)
    {
        System.out.println(s);
    }

    // Draws the image at a fixed spot near the top-left corner; only the size arguments are used
    static final void drawCornerImage(Image image, int column, int x, int y, int width, int height, int row, Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        // Clips to the bottom `height` pixels of a 50-pixel-tall box at (3, 3), so the image shows
        // from the bottom up like a gauge. For example, height 20 clips y 33 to 52, which reveals
        // image rows 30 to 49.
        g.setClip(3, 3 + (50 - height), width, height);
        g.drawImage(image, 3, 3, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, screenWidth, screenHeight);
    }

    // Draws one cell of a sprite sheet at (x, y)
    static final void drawFrame(Image image, int column, int x, int y, int width, int height, int row, Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        // The clip keeps neighbouring cells of the sheet from showing around the chosen one.
        g.setClip(x, y, width, height);
        // Shifts the sheet so the wanted cell lands at (x, y). For example, column 2 with width 16
        // draws the sheet at x - 32.
        g.drawImage(image, x - column * width, y - row * height, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, screenWidth, screenHeight);
    }

    // Draws up to six digits from a strip of 3x5 digit glyphs
    static final void drawNumber(Graphics g, int value, int x, int y, int digitWidth, int digitHeight, Image digits)
    {
        // Glyphs are always 3x5 and placed 3 pixels apart, so digitWidth and digitHeight are not
        // used. Each digit's value is also its column in the strip. Values of one million or more
        // draw nothing.
        if(value < 10)
        {
            drawFrame(digits, value, x, y, 3, 5, 0, g);
            return;
        }
        if(value >= 10 && value < 100)
        {
            drawFrame(digits, value / 10, x, y, 3, 5, 0, g);
            drawFrame(digits, value % 10, x + 3, y, 3, 5, 0, g);
            return;
        }
        if(value >= 100 && value < 1000)
        {
            drawFrame(digits, value / 100, x, y, 3, 5, 0, g);
            drawFrame(digits, value % 100 / 10, x + 3, y, 3, 5, 0, g);
            drawFrame(digits, value % 100 % 10, x + 6, y, 3, 5, 0, g);
            return;
        }
        if(value >= 1000 && value < 10000)
        {
            // For example, 4072 draws 4 (4072/1000), 0 (4072%1000/100), 7 (4072%100/10) and 2
            // (4072%10) at x, x+3, x+6 and x+9.
            drawFrame(digits, value / 1000, x, y, 3, 5, 0, g);
            drawFrame(digits, value % 1000 / 100, x + 3, y, 3, 5, 0, g);
            drawFrame(digits, value % 100 / 10, x + 6, y, 3, 5, 0, g);
            drawFrame(digits, value % 1000 % 100 % 10, x + 9, y, 3, 5, 0, g);
            return;
        }
        if(value >= 10000 && value < 100000)
        {
            drawFrame(digits, value / 10000, x, y, 3, 5, 0, g);
            drawFrame(digits, value % 10000 / 1000, x + 3, y, 3, 5, 0, g);
            drawFrame(digits, value % 1000 / 100, x + 6, y, 3, 5, 0, g);
            drawFrame(digits, value % 100 / 10, x + 9, y, 3, 5, 0, g);
            drawFrame(digits, value % 10000 % 1000 % 100 % 10, x + 12, y, 3, 5, 0, g);
            return;
        }
        if(value >= 100000 && value < 1000000)
        {
            drawFrame(digits, value / 100000, x, y, 3, 5, 0, g);
            drawFrame(digits, value % 100000 / 10000, x + 3, y, 3, 5, 0, g);
            drawFrame(digits, value % 10000 / 1000, x + 6, y, 3, 5, 0, g);
            drawFrame(digits, value % 1000 / 100, x + 9, y, 3, 5, 0, g);
            drawFrame(digits, value % 100 / 10, x + 12, y, 3, 5, 0, g);
            drawFrame(digits, value % 100000 % 10000 % 1000 % 100 % 10, x + 15, y, 3, 5, 0, g);
            return;
        } else
        {
            return;
        }
    }

    // Draws the text in lines of 12 characters
    static final void drawWrappedText(Graphics g, String s, int x, int y, int lineHeight)
    {
        // x, y and lineHeight are not used: lines always start at (70, 130) and are 20 pixels
        // apart. For example, a 30-character string draws characters 0–11 at y 130, 12–23 at y
        // 150, and the last 6 at y 170.
        for(int line = 0; line < s.length() / 12; line++)
            g.drawString(s.substring(line * 12, (line + 1) * 12), 70, 130 + line * 20, 0);

        if(s.length() % 12 != 0)
            g.drawString(s.substring(s.length() / 12 * 12, s.length()), 70, 130 + (s.length() / 12) * 20, 0);
    }

    static void showMessage(int type, String text)
    {
        // type and text are not stored; only the pending flag is raised.
        messagePending = true;
    }

    // Draws the visible part of the current text page; returns 2 at the end of the text, 1 when the page is full
    static final byte drawTypewriterText(Graphics g, String s, int lineLength, int lineCount, int x, int y, int lineHeight)
    {
        // Index of the first character of the current page. For example, page 1 with 3 lines of 10
        // characters starts at character 30.
        int start = textPage * lineCount * lineLength;
        // Picks how many lines to draw from the count of characters shown so far. With lineLength
        // 10, a count of 15 gives case 1: one full line of 10, then 5 more. A count of 0 gives
        // -1/10, which Java truncates to 0. Counts above three lines match no case and draw
        // nothing. The caller must keep start + textCharCount within s, or drawSubstring throws.
        switch((textCharCount - 1) / lineLength)
        {
        case 0:
            g.drawSubstring(s, start, textCharCount, x, y, 0);
            break;

        case 1:
            g.drawSubstring(s, start, lineLength, x, y, 0);
            g.drawSubstring(s, start + lineLength, textCharCount - lineLength, x, y + lineHeight, 0);
            break;

        case 2:
            g.drawSubstring(s, start, lineLength, x, y, 0);
            g.drawSubstring(s, start + lineLength, lineLength, x, y + lineHeight, 0);
            g.drawSubstring(s, start + lineLength * 2, textCharCount - lineLength * 2, x, y + lineHeight * 2, 0);
            break;
        }
        // This test comes before the full-page test, so a page that ends exactly at the end of the
        // text reports 2.
        if(start + textCharCount == s.length())
            return 2;
        if(textCharCount == lineCount * lineLength)
            return 1;
        else
            return 0;
    }

    // Marker bouncing back and forth along a line
    public static void drawLoadingBar(Graphics g)
    {
        g.setColor(0xffffff);
        g.drawRect(50, screenHeight - 35, 76, 10);
        // barPosition moves one pixel per call between 0 and screenWidth-100 (140 at width 240)
        // and turns around at each end. The speed therefore follows how often this is called.
        if(barDirection == 0)
        {
            barPosition++;
            if(barPosition > screenWidth - 100)
            {
                barDirection = 1;
                barPosition = screenWidth - 100;
            }
        } else
        {
            barPosition--;
            if(barPosition < 0)
            {
                barPosition = 0;
                barDirection = 0;
            }
        }
        g.setColor(0xff0000);
        g.drawLine(50, screenHeight - 30, screenWidth - 50, screenHeight - 30);
        g.setColor(0xff);
        g.fillRect(50 + barPosition, screenHeight - 32, 5, 5);
    }

    public static String getTimestamp()
    {
        // The month is zero-based and the hour is on the 12-hour clock. Nothing is zero-padded.
        Calendar calendar = Calendar.getInstance();
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(calendar.get(Calendar.YEAR));
        stringbuffer.append("-");
        stringbuffer.append(calendar.get(Calendar.MONTH) + 1);
        stringbuffer.append("-");
        stringbuffer.append(calendar.get(Calendar.DAY_OF_MONTH));
        stringbuffer.append(" ");
        // For example, 9:05:07 in the evening reads "9:5:7".
        stringbuffer.append(calendar.get(Calendar.HOUR));
        stringbuffer.append(":");
        stringbuffer.append(calendar.get(Calendar.MINUTE));
        stringbuffer.append(":");
        stringbuffer.append(calendar.get(Calendar.SECOND));
        return stringbuffer.toString();
    }

    public static void vibrate(int duration)
    {
        // Does nothing when vibration is switched off. Any exception from the display is swallowed
        // so the caller carries on.
        if(vibrateEnabled)
            try
            {
                Display.getDisplay(MMORPGMidlet.instance).vibrate(duration);
            }
            catch(Exception exception)
            {}
    }

    static void resetText()
    {
        // With textPage 0, the next drawTypewriterText call starts again from the first character.
        textTick = 0;
        textCharCount = 0;
        textPage = 0;
    }

    static void nextTextPage()
    {
        textTick = 0;
        textCharCount = 0;
        // The next draw starts lineCount*lineLength characters further on and types from an empty
        // page.
        textPage++;
    }

    // Maps the number keys 2/4/5/6/8 to the matching direction and fire codes
    public static int translateKey(int keyCode)
    {
        // Every other code passes through unchanged.
        switch(keyCode)
        {
        // Gives the same codes that HelpScreen.handleKey tests for left (-3) and right (-4).
        case Canvas.KEY_NUM2:
            return -1;

        case Canvas.KEY_NUM6:
            return -4;

        case Canvas.KEY_NUM4:
            return -3;

        case Canvas.KEY_NUM8:
            return -2;

        case Canvas.KEY_NUM5:
            return -5;
        }
        return keyCode;
    }

    public static void stopMusic()
    {
        try
        {
            // Calling this twice is harmless. Afterwards player stays null until loadMusic creates
            // a new one.
            if(player != null)
            {
                player.stop();
                player.close();
                player = null;
            }
            return;
        }
        catch(Exception exception)
        {}
    }

    public static void playMusic()
    {
        try
        {
            // The player must already have been created by loadMusic. Any failure to start is
            // ignored.
            if(soundEnabled)
                player.start();
            return;
        }
        catch(Exception exception)
        {}
    }

    public static void loadMusic(String s, int loopCount, boolean loop)
    {
        // A repeated name keeps the current player. Because currentMusic starts as "1", a first
        // request for "1" creates no player.
        if(!s.equals(currentMusic))
        {
            // The name is recorded before the sound check. A track requested while sound is off is
            // therefore skipped by a later call with the same name.
            currentMusic = s;
            if(soundEnabled)
                try
                {
                    if(player != null)
                    {
                        player.stop();
                        player.close();
                        player = null;
                    }
                    // Loads "/mid/<name>.amr" as AMR. The loop flag is not used, and playback only
                    // starts through playMusic.
                    player = Manager.createPlayer(MMORPGMidlet.instance.getClass().getResourceAsStream("/mid/" + s + ".amr"), "audio/amr");
                    player.setLoopCount(loopCount);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
        }
    }

    public static Image loadImage(String s)
    {
        try
        {
            // Returns null when the resource is missing or unreadable, so callers get null instead
            // of an exception.
            return Image.createImage("/Image/" + s + ".png");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    public static int randomRange(int min, int max)
    {
        // The result lies in [min, max). For example, min 3 and max 7 give 3 + n%4, which is 3 to
        // 6. Equal bounds throw ArithmeticException from the modulo.
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    public static String[] split(String s, String separator)
    {
        Vector vector = new Vector();
        int start = 0;
        int index;
        // Each separator closes one piece, and the text after the last separator is always added.
        // So "a,,b" gives ["a", "", "b"], "a," gives ["a", ""], and a string with no separator
        // gives a one-element array.
        for(index = s.indexOf(separator); index < s.length() && index != -1; index = s.indexOf(separator, index + separator.length()))
        {
            vector.addElement(s.substring(start, index));
            start = index + separator.length();
        }

        vector.addElement(s.substring(start));
        String result[] = new String[vector.size()];
        for(int n = 0; n < result.length; n++)
            result[n] = (String)vector.elementAt(n);

        return result;
    }

    // Little-endian
    public static int readIntLE(byte bytes[])
    {
        // Every byte is masked so its sign does not spread into higher bits. {1, 0, 0, 0} gives 1.
        return (bytes[3] & 0xff) << 24 | (bytes[2] & 0xff) << 16 | (bytes[1] & 0xff) << 8 | bytes[0] & 0xff;
    }

    // Little-endian
    public static short readShortLE(byte bytes[])
    {
        // Only the low byte is masked. The sign of the high byte becomes the sign of the short, so
        // {0x34, 0x12} gives 0x1234 and {0xFF, 0xFF} gives -1.
        return (short)(bytes[0] & 0xff | bytes[1] << 8);
    }

    /**
     * Default screen size. drawFrame and drawCornerImage reset the clip to it, and the loading bar
     * uses it for its range.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static byte tileSize = 32;
    /**
     * Loading-bar state, kept between calls: direction 0 moves right and 1 moves left.
     */
    private static byte barDirection = 0;
    private static int barPosition = 0;
    /**
     * Typewriter counters read by drawTypewriterText. resetText and nextTextPage zero textTick and
     * textCharCount.
     */
    static int textTick;
    static int textCharCount;
    static int textPage;
    /**
     * What drawTypewriterText last returned to the screen that draws the text.
     */
    static byte stage;
    public static boolean messagePending;
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;
    public static byte speedLevel = 2;
    public static byte mode = 0;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontCharWidth = font.charWidth('\u79d1');
    private static Player player;
    private static String currentMusic = "1";
    /**
     * Seeded from the clock, so each run gives a different sequence.
     */
    private static Random random = new Random(System.currentTimeMillis());

}
