import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer that draws characters from a sprite sheet.
 *
 * Supports variable-width characters via a per-character width table,
 * and respects alignment flags for text positioning.
 */
public final class BitmapFont {
    /** The sprite sheet image containing all character glyphs. */
    protected Image image;

    /** Width of a single character cell in the sprite sheet, in pixels. */
    protected int cellWidth;

    /** Height of each character cell, in pixels. */
    protected int cellHeight;

    /** Extra horizontal spacing added between characters. */
    protected int spacing;

    /** Per-character widths (variable-width fonts). */
    protected byte[] charWidths;

    /** Colour passed to the PNG loader; 0xFF00FF loads the image unchanged. */
    protected int color;

    /**
     * Creates a bitmap font from a sprite sheet.
     *
     * @param imagePath path to the PNG sprite sheet
     * @param cellWidth width of each character cell in pixels
     * @param cellHeight height of each character cell in pixels
     * @param spacing extra horizontal spacing between characters
     * @param charWidths per-character widths
     * @param color colour passed to the PNG loader (0xFF00FF for no change)
     */
    BitmapFont(String imagePath, int cellWidth, int cellHeight, int spacing, byte[] charWidths, int color) {
        this.color = color;
        // Garbage is collected before decoding, to free heap for the sprite sheet image.
        System.gc();

        // Load image: pass the colour to the PNG loader unless it is 0xFF00FF
        if (0xFF00FF != this.color) {
            // Build a small palette carrying the colour.
            byte[] palette = new byte[8];
            palette[0] = 0x00;
            // Bytes 1 to 3 hold the red, green and blue parts of the colour, e.g. 0x123456 becomes
            // 0x12, 0x34, 0x56; the remaining bytes stay zero.
            palette[1] = (byte)(this.color >> 16 & 0xFF);
            palette[2] = (byte)(this.color >> 8 & 0xFF);
            palette[3] = (byte)(this.color & 0xFF);
            PngImage png = new PngImage(imagePath, palette, 1);
            this.image = png.toImage();
        } else {
            // 0xFF00FF acts as a sentinel meaning the sheet is loaded with no colour passed to the
            // PNG loader.
            this.image = Basketball.loadImage(imagePath);
        }

        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.spacing = spacing;
        this.charWidths = charWidths;
    }

    /**
     * Maps a character to its sprite-sheet index.
     *
     * Supports ASCII 33-90 ('!' through 'Z'), and lowercase 'a'-'z'.
     */
    private int charIndex(int c) {
        if (c >= 33 && c <= 90) {
            return c - 33;
        }
        if (c >= 97 && c <= 122) {
            // Lowercase letters follow the 58 glyphs from '!' to 'Z', so 'a' maps to 58 and 'z' to
            // 83; charWidths needs at least 84 entries.
            return 58 + (c - 97);
        }
        return -1;
    }

    /**
     * @return the height of a character cell in pixels
     */
    public final int getHeight() {
        return cellHeight;
    }

    /**
     * Calculates the advance width for a character (character width plus spacing).
     *
     * @param c the character
     * @return advance width in pixels
     */
    public final int charAdvance(int c) {
        if (32 == c) {
            // A space has no glyph and advances half a cell plus spacing, e.g. a 10-pixel cell
            // with spacing 1 advances 6.
            return spacing + (cellWidth >> 1);
        }
        int index = charIndex(c);
        if (-1 == index) {
            // Unmapped characters take no width, which matches drawString skipping them.
            return 0;
        }
        return spacing + charWidths[index];
    }

    /**
     * Measures the width of a string.
     *
     * @param s the string
     * @param length number of characters to measure (-1 for entire string)
     * @return total width in pixels
     */
    public final int stringWidth(String s, int length) {
        int totalWidth = 0;

        if (-1 == length) {
            length = s.length();
        }
        // Accumulate advances for all characters.
        for (int i = 0; i < length; i++) {
            totalWidth += charAdvance(s.charAt(i));
        }
        return totalWidth;
    }

    /**
     * Draws a string onto a {@link Graphics} surface with alignment support.
     * 
     * @param graphics graphics surface
     * @param posX horizontal origin
     * @param posY vertical origin
     * @param text input string (must not be null)
     * @param length characters to render (-1 for full string); with flag 1 the
     *               width used for alignment, and the whole string is drawn
     * @param anchor alignment flags: 1 = caller-supplied width, 2 = horizontal
     *               centre, 4 = right, 8 = vertical centre, 0x10 = bottom
     * @return rendered width of the string
     * @throws NullPointerException if text is null
     */
    public final int drawString(Graphics graphics, int posX, int posY, String text, int length, int anchor) {
        if (null == image) return 0;

        int textWidth = 0;
        int count = length;
        int slen = text.length();

        // Clamp to string length
        if (-1 == count || 0 != (1 & anchor) || count > slen) {
            // With flag 1, length is taken as a width rather than a count, so the whole string is
            // drawn.
            count = slen;
        }

        // Compute total string width if needed for alignment
        if (0 != (1 & anchor)) {
            // Flag 1 skips measuring: the caller's width is used directly for centring or right
            // alignment.
            textWidth = length;
        } else if (0 != (anchor & 6)) {
            // The string is measured only when horizontal alignment needs the width.
            textWidth = stringWidth(text, count);
        }
        // Horizontal alignment offset
        if (0 != (anchor & 2)) {
            posX -= textWidth / 2;
        } else if (0 != (anchor & 4)) {
            posX -= textWidth;
        }
        // Vertical alignment offset
        int fontHeight = cellHeight;
        if (0 != (8 & anchor)) {
            posY -= fontHeight / 2;
        } else if (0 != (anchor & 0x10)) {
            posY -= fontHeight;
        }
        // Remember the start to compute the drawn width
        int startX = posX;  
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Character rendering loop
        for (int i = 0; i < count; i++) {
            char c = text.charAt(i);
            int index = this.charIndex(c);

            if (-1 == index) {
                // Space advances without drawing; other unknown characters are skipped.
                if (' ' == c) {
                    posX += spacing + (cellWidth >> 1);
                }
            } else {
                // Draw character inside clipped rectangle.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                // Clipping to one glyph's width keeps neighbouring cells of the sheet from
                // showing.
                graphics.clipRect(posX, posY, charWidths[index], this.cellHeight);

                // Blit the specific character cell.
                graphics.drawImage(image, posX - cellWidth * (index % 28), posY - this.cellHeight * (index / 28), Graphics.TOP | Graphics.LEFT);

                // Advance drawing cursor by this character's width.
                posX += spacing + charWidths[index];
            }
        }

        // Reset clip to original state after drawing.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        // Return total width rendered.
        return posX - startX;
    }

    final boolean matchesColor(int color) {
        return this.color == color;
    }
}
