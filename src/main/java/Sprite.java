import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Each row is source x, source y, width, height, anchor x and anchor y of a shadow frame,
     * indexed by state.
     */
    private static final int[][] frames =
        {
            { 37, 59, 9, 6, 5, 3 },
            { 55, 59, 9, 6, 5, 3 },
            { 40,  0, 7, 7, 3, 3 },
            { 42, 47, 22, 12, 11, 6 },
            {  0,  0,  2, 5, 4, 46 },
            { 46, 59, 9, 6, 5, 3 },
            { 30, 35,  34, 11, 17, 5 }
        };
    public boolean attacking;
    private boolean active = false;
    private int state = 0;
    private Image image;
    private Image shadowImage;
    private int speed;
    private int baseX;
    private int baseY;
    private int drawX;
    private int drawY;
    public boolean flipped;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private int anchorX;
    private int anchorY;
    private int jumpHeight;
    private int prevDrawY;

    Sprite()
    {
    }

    final void setImages(Image image1, Image image2)
    {
        image = image1;
        shadowImage = image2;
    }

    final int getViewX()
    {
        return baseX;
    }

    final int getDepth()
    {
        return -speed;
    }

    final int getViewY()
    {
        return baseY;
    }

    final int getScreenX()
    {
        return drawX;
    }

    final int getScreenY()
    {
        return drawY;
    }

    final int getWidth()
    {
        return width;
    }

    final int getHeight()
    {
        return height;
    }

    final int getMarker()
    {
        return state;
    }

    final void setMarker(int newState)
    {
        // attacking stays true only when the previous state was 6 and it was already set; any
        // other change clears it.
        if (state == 6 && attacking)
            attacking = true;
        else
            attacking = false;
        // State -99 hides the sprite; every other value makes it active.
        if (newState == -99)
            active = false;
        else
            active = true;
        state = newState;
    }

    final void setPosition(int spd, int ang, int z)
    {
        speed = spd;
        // Values use 10 fractional bits; k slightly reduces the divisor as speed grows.
        int k = -(spd * 120) >> 10;
        jumpHeight = 2 * ((spd * 1008 >> 10) * 75) / (76800 + k) + 2;
        baseX = 2 * (ang * 40) / (40960 + k);
        // Height is scaled by 1.5 and x by 1.9 to map to screen pixels.
        jumpHeight = 150 * jumpHeight / 100;
        baseX = 190 * baseX / 100;
        baseY = jumpHeight;
        // z is also in 10-bit fixed point; only the drawn height is lowered, baseY keeps the
        // unlifted value.
        jumpHeight -= z >> 10;
        if (active)
            prevDrawY = baseY;
    }

    final void setFrame(int u, int v, int w, int h, int px, int py, int fps)
    {
        offsetX = u;
        offsetY = v;
        width = w;
        height = h;
        anchorX = px;
        anchorY = py;
    }

    final void drawShadow(Graphics g, int k, int r)
    {
        if (!active)
            return;
        int px1 = frames[state][0];
        int py1 = frames[state][1];
        int px2 = frames[state][2];
        int py2 = frames[state][3];
        int px3 = frames[state][4];
        int py3 = frames[state][5];
        // x is mirrored around screen column 190 relative to the view position k.
        int x3 = 190 - (k - baseX) - px3;
        int y3 = 88 - r + prevDrawY - py3;
        if (state != 2)
            y3 -= 40;
        if (state == 6)
            attacking = true;
        // Clips below the 12-pixel top bar and shortens the area by 14 pixels while a match
        // message is shown.
        g.setClip(0, 12, 176, 186 - (Basketball.match.messageTime > 0 ? 14 : 0));
        g.clipRect(x3, y3, px2, py2);
        // Nothing is drawn when the frame falls fully outside the clip.
        if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0)
            return;
        g.drawImage(shadowImage, x3 - px1, y3 - py1, 0);
    }

    final void draw(Graphics g, int k, int n)
    {
        // Negative widths mark frames drawn flipped, so the clip uses the absolute width.
        int tmp = Basketball.abs(width);
        try
        {
            drawX = 190 - (k - baseX) - anchorX;
            drawY = 88 - n + jumpHeight - anchorY;
            g.setClip(0, 12, 176, 186 - (Basketball.match.messageTime > 0 ? 14 : 0));
            g.clipRect(drawX, drawY, tmp, height);
            if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0)
                return;
            if (width >= 0 && !flipped)
                g.drawImage(image, drawX - offsetX, drawY - offsetY, 0);
            else
            {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                int d = image.getWidth();
                // Flag 8192 flips horizontally; the x is shifted so the flipped frame lands at the
                // same source slice.
                dg.drawImage(image, drawX - (d - tmp - offsetX), drawY - offsetY, 20, 8192);
            }
        }
        catch (Exception e)
        {
        }
    }
}
