/*
 * A two-page help screen. Page 0 pairs key labels with text, and page 1 pairs icons from the item
 * sheet with text. paint draws the background, a title, the current page, the page number between
 * two arrows and a footer. handleKey moves between the two pages with the left and right codes.
 * clearBackground drops the background image, which paint needs, so it should only be called once
 * the screen is no longer painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HelpScreen
{
    private int page;
    private Image background;
    private Image arrowImage;
    private Image itemsImage;

    public HelpScreen()
    {
        page = 0;
        // loadImage returns null on failure, and paint uses all three images without checking.
        background = Game.loadImage("bgChoose");
        arrowImage = Game.loadImage("selectArrow2");
        itemsImage = Game.loadImage("smallItems");
    }

    public final void paint(Graphics g)
    {
        g.setColor(0x000000);
        // Black fill first, so the strip the background leaves uncovered after its -10 offset
        // stays black.
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.drawImage(background, -10, 0, 0);
        g.setColor(0xffffff);
        g.drawString("\u5e2e\u52a9", 10, 0, 0);
        switch(page)
        {
        case 0:
            g.drawString("\u64cd\u4f5c\u6307\u5357", 80, 25, 0);
            g.drawString("2/4/6/8: \u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8", 30, 50, 0);
            g.drawString("5: \u4e3e\u67aa\u7784\u51c6/\u5c04\u51fb", 30, 80, 0);
            g.drawString("\u5de6\u8f6f\u952e:  \u95ea\u907f", 30, 110, 0);
            g.drawString("\u53f3\u8f6f\u952e: \u83dc\u5355\u9009\u9879", 30, 140, 0);
            g.drawString("*: \u6362\u819b", 30, 170, 0);
            g.drawString("#: \u9053\u5177\u680f", 30, 200, 0);
            g.drawString("1: \u53d6\u6d88\u7784\u51c6", 30, 230, 0);
            g.drawString("0: \u67e5\u770b\u5730\u56fe", 30, 260, 0);
            break;

        case 1:
            g.drawString("\u9053\u5177\u8bf4\u660e", 80, 25, 0);
            // itemsImage is treated as a sheet of 6 columns by 3 rows, with the cell size taken
            // from the image. Each call picks a column and row. Here it is column 0, row 1, drawn
            // at (5, 50).
            Game.drawFrame(itemsImage, 0, 5, 50, itemsImage.getWidth()/6, itemsImage.getHeight()/3, 1, g);
            g.drawString("\u53ef\u6eb6\u89e3\u4efb\u4f55\u6709\u673a\u7269", 40, 55, 0);
            Game.drawFrame(itemsImage, 1, 5, 95, itemsImage.getWidth()/6, itemsImage.getHeight()/3, 1, g);
            g.drawString("\u7535\u68af\u4e13\u7528\u7535\u6c60", 40, 100, 0);
            Game.drawFrame(itemsImage, 2, 5, 135, itemsImage.getWidth()/6, itemsImage.getHeight()/3, 1, g);
            g.drawString("\u533b\u9662\u5927\u5385\u94a5\u5319", 40, 140, 0);
            Game.drawFrame(itemsImage, 0, 5, 175, itemsImage.getWidth()/6, itemsImage.getHeight()/3, 2, g);
            g.drawString("\u6b62\u8840\u7528\u7684\u4f24\u836f", 40, 180, 0);
            Game.drawFrame(itemsImage, 0, 5, 215, itemsImage.getWidth()/6, itemsImage.getHeight()/3, 0, g);
            g.drawString("\u90e8\u961f\u4e13\u7528\u624b\u67aa", 40, 220, 0);
            Game.drawFrame(itemsImage, 0, 3, 255, itemsImage.getWidth()/6, itemsImage.getHeight()/3, 0, g);
            g.drawString("\u83b1\u83d4\u67aa\u5f39\u836f", 40, 260, 0);
            break;
        }

        // The arrow image holds two cells side by side. Cell 0 is drawn to the right of the page
        // number and cell 1 to its left.
        Game.drawFrame(arrowImage, 0, 125, 285, arrowImage.getWidth()/2, arrowImage.getHeight(), 0, g);
        // page is 0 or 1, so the number shown is 1 or 2.
        g.drawString((page+1)+"", 116, 285, 0);
        Game.drawFrame(arrowImage, 1, 105, 285, arrowImage.getWidth()/2, arrowImage.getHeight(), 0, g);
        // Draws the whole background again, flipped with Sprite.TRANS_MIRROR, at the bottom left
        // through Actor.drawRegion.
        Actor.drawRegion(g, background, 0, 0, background.getWidth(), background.getHeight(), Sprite.TRANS_MIRROR, 10, Game.screenHeight-20, 0);
        g.drawString("\u8fd4\u56de", Game.screenWidth-50, Game.screenHeight-20, 0);
    }

    // Left and right switch between the two help pages
    public final void handleKey(int keyCode)
    {
        // Only two pages exist. A key pointing past an edge, or any other code, leaves the page
        // unchanged.
        if(keyCode == -3 && page == 1)
            page = 0;

        if(keyCode == -4 && page == 0)
            page = 1;
    }

    public final void clearBackground()
    {
        // Frees the image. paint would then fail at drawImage, so this is for when the help screen
        // is being left.
        background = null;
    }
}
