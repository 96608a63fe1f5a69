import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * PngImage loads a PNG resource and replaces entries of its palette
 * before turning it into an image.
 */
public final class PngImage
{
    private static boolean crcReady = false;
    private static int[] crcTable = new int[256];

    // The complete image file, as a byte array.
    protected byte[] data = null;
    protected int length = 0;

    protected int paletteOffset = 0;
    protected int paletteLength = 0;

    // constructor : read the image file specified and memorize position of the
    // palette data
    PngImage(String filename, byte[] colors, int colorCount)
    {
        // 1/ open file & read first 8 bytes
        try
        {
            InputStream st =
                filename.getClass().getResourceAsStream(filename);
            DataInputStream inStream = new DataInputStream(st);
            length = 8;
            // Skips the 8-byte PNG signature; length tracks the file size as chunks are walked.
            st.skip(8); // PNG signature

            // search for the PLTE chunk and walk the chunks up to IEND
            int chunkType;
            do
            {
                int chunkLength = inStream.readInt(); // chunk length
                chunkType = inStream.readInt();
                if (0x504C5445 == chunkType) // PLTE
                {
                    // paletteOffset points to palette bytes, past the 4-byte length and 4-byte type.
                    paletteOffset = length + 8;
                    paletteLength = chunkLength;
                }
                // Skip chunk data and 4 bytes CRC
                length += chunkLength + 12;
                st.skip(chunkLength + 4);
            } while (0x49454E44 != chunkType); // IEND

            inStream.close();

            // The stream is reopened so the whole file is read into one buffer of the counted
            // size.
            data = new byte[length];
            st = filename.getClass().getResourceAsStream(filename);
            inStream = new DataInputStream(st);
            inStream.readFully(data, 0, length);
            inStream.close();
        }
        catch (IOException ex)
        {
            String str = "ERROR while reading PNG " + filename + ":" + ex + "\n";
            Basketball.display.setCurrent(new Alert("ERROR", str, null, AlertType.ERROR));
        }
        catch (Exception ex)
        {
            String str = "Error reading file: " + filename + "\n";
            str += ex + "\n";
            str += ex.getMessage() + "\n";
            Basketball.display.setCurrent(new Alert("ERROR", str, null, AlertType.ERROR));
        }

        // Without a palette chunk the image is used unchanged; a file that could not be read has
        // no data to patch.
        if (0 == paletteOffset || null == data)
            return;

        if (null != colors)
        {
            // Each colour entry is 4 bytes: palette index, then red, green and blue. Index 5
            // writes at palette bytes 15 to 17.
            for (int i = 0; i < colorCount; i++)
            {
                int pos = 0;
                // Entries whose index lies beyond the palette stop the loop.
                if (((pos = (colors[4 * i] & 0xFF) * 3) + 3) > paletteLength)
                    break;

                pos += paletteOffset;

                data[pos++] = colors[4 * i + 1];
                data[pos++] = colors[4 * i + 2];
                data[pos++] = colors[4 * i + 3];
            }
        }

        // The chunk CRC covers the type field and palette data, hence starting 4 bytes early; it
        // must be rewritten after edits or the PNG is rejected.
        int crc = computeCrc(data, paletteOffset - 4, paletteLength + 4);

        data[paletteOffset + paletteLength + 0] =
            (byte)((crc >> 24) & 0xFF);
        data[paletteOffset + paletteLength + 1] =
            (byte)((crc >> 16) & 0xFF);
        data[paletteOffset + paletteLength + 2] =
            (byte)((crc >> 8) & 0xFF);
        data[paletteOffset + paletteLength + 3] =
            (byte)(crc & 0xFF);
    }

    // converts to Image object
    public final Image toImage()
    {
        if (null == data)
            return null;
        else
            return Image.createImage(data, 0, length);
    }

    /**
     * Builds the CRC lookup table.
     */
    private static void buildCrcTable()
    {
        for (int n = 0; n < 256; n++)
        {
            int c = n;
            for (int k = 0; k < 8; k++)
            {
                // Standard reflected CRC-32 using the polynomial 0xEDB88320, as required by PNG.
                if ((c & 1) == 1)
                    c = 0xEDB88320 ^ (c >>> 1);
                else
                    c >>>= 1;
            }
            crcTable[n] = c;
        }
        crcReady = true;
    }

    /**
     * Computes the CRC checksum on a byte array at the specified
     * buffer offset and length.
     * @param buf The buffer array.
     * @param off The offset in the buffer where the computation must
     * start.
     * @param len The length of the data on which the computation must
     * be performed.
     * @return The checksum, as integer number.
     */
    private static int computeCrc(byte[] buf, int off, int len)
    {
        if (!crcReady)
            buildCrcTable();

        // The register starts at all ones and the result is inverted, as CRC-32 specifies.
        int c = 0xFFFFFFFF;
        int n = off + len;
        for (int k = off; k < n; k++)
            c = crcTable[(c ^ buf[k]) & 0xFF] ^ (c >>> 8);
        return c ^ 0xFFFFFFFF;
    }
}
