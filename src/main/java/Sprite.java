import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Each row is source x, source y, width, height, anchor x and anchor y of a shadow frame,
     * indexed by marker.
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
    public boolean flagShown;
    private boolean markerShown = false;
    private int marker = 0;
    private Image image;
    private Image shadowImage;
    private int courtX;
    private int baseX;
    private int baseY;
    private int drawX;
    private int drawY;
    public boolean flipped;
    private int width;
    private int height;
    private int frameX;
    private int frameY;
    private int anchorX;
    private int anchorY;
    private int liftedY;
    private int shadowY;

    Sprite()
    {
    }

    final void setImages(Image newImage, Image newShadowImage)
    {
        image = newImage;
        shadowImage = newShadowImage;
    }

    final int getViewX()
    {
        return baseX;
    }

    final int getDepth()
    {
        return -courtX;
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
        return marker;
    }

    final void setMarker(int newMarker)
    {
        // flagShown stays true only when the previous marker was 6 and it was already set; any
        // other change clears it.
        if (marker == 6 && flagShown)
            flagShown = true;
        else
            flagShown = false;
        // Marker -99 hides the marker; every other value shows it.
        if (newMarker == -99)
            markerShown = false;
        else
            markerShown = true;
        marker = newMarker;
    }

    final void setPosition(int x, int y, int z)
    {
        courtX = x;
        // Values use 10 fractional bits; depthShift slightly reduces the divisor as x grows.
        int depthShift = -(x * 120) >> 10;
        liftedY = 2 * ((x * 1008 >> 10) * 75) / (76800 + depthShift) + 2;
        baseX = 2 * (y * 40) / (40960 + depthShift);
        // Height is scaled by 1.5 and x by 1.9 to map to screen pixels.
        liftedY = 150 * liftedY / 100;
        baseX = 190 * baseX / 100;
        baseY = liftedY;
        // z is also in 10-bit fixed point; only the drawn height is lowered, baseY keeps the
        // unlifted value.
        liftedY -= z >> 10;
        if (markerShown)
            shadowY = baseY;
    }

    final void setFrame(int u, int v, int w, int h, int px, int py, int heading)
    {
        frameX = u;
        frameY = v;
        width = w;
        height = h;
        anchorX = px;
        anchorY = py;
    }

    final void drawShadow(Graphics g, int camX, int camY)
    {
        if (!markerShown)
            return;
        int srcX = frames[marker][0];
        int srcY = frames[marker][1];
        int w = frames[marker][2];
        int h = frames[marker][3];
        int ax = frames[marker][4];
        int ay = frames[marker][5];
        // x is mirrored around screen column 190 relative to the camera position camX.
        int x = 190 - (camX - baseX) - ax;
        int y = 88 - camY + shadowY - ay;
        if (marker != 2)
            y -= 40;
        if (marker == 6)
            flagShown = true;
        // Clips below the 12-pixel top bar and shortens the area by 14 pixels while a match
        // message is shown.
        g.setClip(0, 12, 176, 186 - (Basketball.match.messageTime > 0 ? 14 : 0));
        g.clipRect(x, y, w, h);
        // Nothing is drawn when the frame falls fully outside the clip.
        if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0)
            return;
        g.drawImage(shadowImage, x - srcX, y - srcY, 0);
    }

    final void draw(Graphics g, int camX, int camY)
    {
        // Negative widths mark frames drawn flipped, so the clip uses the absolute width.
        int absWidth = Basketball.abs(width);
        try
        {
            drawX = 190 - (camX - baseX) - anchorX;
            drawY = 88 - camY + liftedY - anchorY;
            g.setClip(0, 12, 176, 186 - (Basketball.match.messageTime > 0 ? 14 : 0));
            g.clipRect(drawX, drawY, absWidth, height);
            if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0)
                return;
            if (width >= 0 && !flipped)
                g.drawImage(image, drawX - frameX, drawY - frameY, 0);
            else
            {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                int imageWidth = image.getWidth();
                // FLIP_HORIZONTAL mirrors the frame; the x is shifted so the flipped frame lands at
                // the same source slice.
                dg.drawImage(image, drawX - (imageWidth - absWidth - frameX), drawY - frameY,
                        Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        catch (Exception e)
        {
        }
    }
}
