import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds the game's resources from the plain-text sources in res/:
 * java res/ResGen.java RES_DIR OUT_DIR
 * writes /English.rsg (and the other languages present in RES_DIR/strings), /bball.stats, and
 * blank placeholder images, palettes and sounds, in the formats the game reads.
 */
public class ResGen {
    static final String[] LANGUAGES = { "English", "French", "German", "Italian", "Spanish" };

    public static void main(String[] args) throws IOException {
        Path res = Path.of(args[0]), out = Path.of(args[1]);
        Files.createDirectories(out);
        Map<String, byte[]> layouts = readLayouts(res.resolve("layouts.txt"));
        for (String language : LANGUAGES) {
            Path strings = res.resolve("strings").resolve(language + ".txt");
            if (Files.exists(strings)) {
                Map<String, byte[]> items = new LinkedHashMap<>();
                items.put("BballEng", readStrings(strings));
                items.putAll(layouts);
                Files.write(out.resolve(language + ".rsg"), resourceFile(items));
            }
        }
        Files.write(out.resolve("bball.stats"), readTeams(res.resolve("teams.txt")));
        writePlaceholders(out);
    }

    /** Lines of a text source without comments and empty lines. */
    static List<String> lines(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.US_ASCII)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    /** Widget.openResource: 32 skipped bytes, 0x10000000, (name, absolute offset) up to "". */
    static byte[] resourceFile(Map<String, byte[]> items) throws IOException {
        int offset = 36 + 6;
        for (String name : items.keySet()) {
            offset += 6 + name.length();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(new byte[32]);
        data.writeInt(0x10000000);
        for (Map.Entry<String, byte[]> item : items.entrySet()) {
            data.writeUTF(item.getKey());
            data.writeInt(offset);
            offset += item.getValue().length;
        }
        data.writeUTF("");
        data.writeInt(0);
        for (byte[] item : items.values()) {
            data.write(item);
        }
        return bytes.toByteArray();
    }

    /** Widget.loadStrings: int count, then count x (int id, UTF text), ids ascending. */
    static byte[] readStrings(Path file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        List<String> lines = lines(file);
        data.writeInt(lines.size());
        int last = Integer.MIN_VALUE;
        for (String line : lines) {
            int tab = line.indexOf('\t') < 0 ? line.length() : line.indexOf('\t');
            int id = Integer.parseInt(line.substring(0, tab).trim());
            if (id <= last) {
                throw new IOException(file + ": id " + id + " is not ascending");
            }
            last = id;
            data.writeInt(id);
            data.writeUTF(line.substring(Math.min(tab + 1, line.length())).replace("\\n", "\n"));
        }
        return bytes.toByteArray();
    }

    /** Path and width, height of the images that the layouts name. */
    static final Map<String, int[]> LAYOUT_IMAGES = new LinkedHashMap<>();

    /** Widget(Widget, String, String, boolean): the screen, then its children. */
    static Map<String, byte[]> readLayouts(Path file) throws IOException {
        Map<String, byte[]> layouts = new LinkedHashMap<>();
        String name = null;
        int[] screen = null;
        ByteArrayOutputStream children = null;
        int count = 0;
        List<String> lines = new ArrayList<>(lines(file));
        lines.add("screen end - 0 0 0 0");
        for (String line : lines) {
            String[] f = line.trim().split("\\s+", 10);
            if (f[0].equals("screen")) {
                if (name != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream data = new DataOutputStream(bytes);
                    data.writeInt(screen[0]);
                    data.writeInt(count);
                    for (int i = 1; i < 5; i++) {
                        data.writeByte(screen[i]);
                    }
                    children.writeTo(data);
                    layouts.put(name, bytes.toByteArray());
                }
                name = f[1];
                screen = new int[] { flags(f[2]), num(f[3]), num(f[4]), num(f[5]), num(f[6]) };
                children = new ByteArrayOutputStream();
                count = 0;
                continue;
            }
            int type = List.of("button", "text", "image").indexOf(f[0]);
            if (type < 0 || name == null) {
                throw new IOException(file + ": bad line: " + line);
            }
            if (type == 2) {
                LAYOUT_IMAGES.put(f[9], new int[] { num(f[7]), num(f[8]) });
            }
            DataOutputStream data = new DataOutputStream(children);
            data.writeInt(num(f[1]));
            data.writeInt(flags(f[2]));
            data.writeInt(colour(f[3]));
            data.writeInt(type == 2 ? num(f[4]) : colour(f[4]));
            data.writeByte(type);
            for (int i = 5; i < 9; i++) {
                data.writeByte(num(f[i]));
            }
            data.writeUTF(f.length > 9 ? f[9].replace("\\n", "\n") : "");
            count++;
        }
        return layouts;
    }

    static int num(String text) {
        return Integer.parseInt(text);
    }

    static int colour(String text) {
        return text.equals("-") ? 0xFF00FF : Integer.parseInt(text.substring(1), 16);
    }

    /** Flag letters of layouts.txt: the bits of Widget's flags. */
    static int flags(String text) {
        int flags = 0;
        for (char c : text.toCharArray()) {
            flags |= switch (c) {
                case 'V', 'R' -> 0x0001;
                case 'H', 'L' -> 0x0002;
                case 'M' -> 0x0004;
                case 'S' -> 0x0800;
                case 'X' -> 0x1000;
                case '-' -> 0;
                default -> throw new IllegalArgumentException("flag " + c);
            };
        }
        return flags;
    }

    /** PlayoffScreen.loadTeam: a team's 4 ratings and 3 names, then 5 x (7 stats, 5 spare, 2 names). */
    static byte[] readTeams(Path file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : lines(file)) {
            String[] f = line.split("\t");
            String[] numbers = f[f.length - 1].trim().split("\\s+");
            boolean team = f[0].equals("team");
            if (f.length != (team ? 5 : 4) || numbers.length != (team ? 4 : 7)) {
                throw new IOException(file + ": bad line: " + line);
            }
            for (String n : numbers) {
                bytes.write(num(n));
            }
            if (!team) {
                bytes.write(new byte[5]);
            }
            for (int i = 1; i < f.length - 1; i++) {
                name(bytes, f[i]);
            }
        }
        if (bytes.size() != 30 * 272) {
            throw new IOException(file + ": " + bytes.size() + " bytes, not 30 teams");
        }
        return bytes.toByteArray();
    }

    static void name(ByteArrayOutputStream bytes, String name) throws IOException {
        byte[] field = new byte[16];
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        if (text.length > 16) {
            throw new IOException("name longer than 16: " + name);
        }
        System.arraycopy(text, 0, field, 0, text.length);
        bytes.write(field);
    }

    static final String[] LOGOS = { "hawkslogo", "celticslogo", "bobcatslogo", "bullslogo", "cavslogo",
        "mavslogo", "nuggetslogo", "pistonslogo", "warriors", "rockets", "pacers", "clippers", "lakers",
        "grizzlogo", "heatlogo", "buckslogo", "twolveslogo", "netslogo", "hornetslogo", "knickslogo",
        "magiclogo", "76erslogo", "sunslogo", "blazerslogo", "kingslogo", "spurslogo", "sonicslogo",
        "raptorslogo", "jazzlogo", "wizardslogo" };

    /** One flat colour per image, at the size the drawing code needs; silent sounds. */
    static void writePlaceholders(Path out) throws IOException {
        // Fonts: 28 glyphs a row, 3 rows; PngImage sets palette entry 0 to the font colour.
        png(out, "fs.png", 28 * 8, 3 * 9, 0xFFFFFF, 0);
        png(out, "fb.png", 28 * 18, 3 * 11, 0xFFFFFF, 0);
        png(out, "menuBg.png", 32, 32, 0x16263E, 0);          // tiled every 32 px
        png(out, "menuHdr.png", 176, 19, 0x8C1C1C, 0);        // header above the tiles at row 19
        png(out, "interface.png", 113, 94, 0x3C64A0, 0);      // atlas: bars, arrows, icons, cursor
        png(out, "trophy.png", 40, 50, 0xD4AF37, 0);
        png(out, "nokia.png", 160, 36, 0x505058, 0);          // at (8,148), above the ticker
        png(out, "logoFrame.png", 104, 50, 0xC0C0C0, 0);      // two 52 x 50 frames side by side
        png(out, "vs.png", 22, 12, 0xE0E0E0, 0);
        for (int i = 0; i < LOGOS.length; i++) {
            png(out, LOGOS[i] + ".png", 38, 38, hsb(i / 30f, 0.7f, 0.5f + (i % 3) * 0.2f), 0);
        }
        png(out, "player.png", 364, 179, 0xFFFFFF, 0);        // Player2.frameRects; entry 0 per team
        png(out, "smcourt.png", 380, 165, 0xC8965A, 1);       // entry 0 is set to black by the game
        png(out, "courtstuff2.png", 64, 65, 0x202020, 0);     // ball, rims, shadows, icons
        png(out, "crowd.png", 30, 43, 0x3A3A48, 0);
        // Images that layouts name, at the size of their widget.
        int[] colours = { 0x2E5C8A, 0xB04010, 0x2E8A4C, 0x8A2E7A };
        int colour = 0;
        for (Map.Entry<String, int[]> image : LAYOUT_IMAGES.entrySet()) {
            int[] size = image.getValue();
            png(out, image.getKey().substring(1), size[0], size[1], colours[colour++ % colours.length], 0);
        }
        // Palettes of GameScreen2.readActFile: the N of GameScreen2.skinTable, one colour each.
        byte[] palette = new byte[768];
        act(out, "Shifty.ACT", palette, 0x808080);
        for (int n = 1; n <= 25; n++) {
            int rgb = hsb(n / 25f, 0.8f, 0.9f);
            if (n != 9 && n != 18 && n != 25) {
                act(out, "Primary" + n + ".ACT", palette, rgb);
            }
            if (n != 8 && n != 9 && n != 13 && n != 16 && n != 18) {
                act(out, "Trim" + n + ".ACT", palette, rgb ^ 0xFFFFFF);
            }
        }
        wav(out, "horn.wav", 9258);
        wav(out, "swish.wav", 7604);
        wav(out, "brick.wav", 8046);
        wav(out, "cheer.wav", 17530);
    }

    /** A colour from hue, saturation and brightness, each 0 to 1. */
    static int hsb(float hue, float saturation, float brightness) {
        float h = (hue - (float) Math.floor(hue)) * 6, f = h - (int) h;
        float p = brightness * (1 - saturation), q = brightness * (1 - saturation * f);
        float t = brightness * (1 - saturation * (1 - f));
        float[][] rgb = { { brightness, t, p }, { q, brightness, p }, { p, brightness, t },
            { p, q, brightness }, { t, p, brightness }, { brightness, p, q } };
        float[] c = rgb[(int) h];
        return (int) (c[0] * 255 + 0.5f) << 16 | (int) (c[1] * 255 + 0.5f) << 8 | (int) (c[2] * 255 + 0.5f);
    }

    /** An indexed-colour PNG (PLTE chunk, 8 bits a pixel) filled with one palette entry. */
    static void png(Path out, String name, int w, int h, int rgb, int index) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(w);
        headerData.writeInt(h);
        headerData.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(data, "IHDR", header.toByteArray());
        byte[] palette = new byte[3 * (index + 1)];
        palette[3 * index] = (byte) (rgb >> 16);
        palette[3 * index + 1] = (byte) (rgb >> 8);
        palette[3 * index + 2] = (byte) rgb;
        chunk(data, "PLTE", palette);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[w + 1];
            java.util.Arrays.fill(row, 1, row.length, (byte) index);
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        chunk(data, "IDAT", pixels.toByteArray());
        chunk(data, "IEND", new byte[0]);
        Files.write(out.resolve(name), bytes.toByteArray());
    }

    static void chunk(DataOutputStream data, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        data.writeInt(body.length);
        data.writeBytes(type);
        data.write(body);
        data.writeInt((int) crc.getValue());
    }

    /** A 256-colour palette of 3 bytes a colour, all one colour. */
    static void act(Path out, String name, byte[] palette, int rgb) throws IOException {
        for (int i = 0; i < palette.length; i += 3) {
            palette[i] = (byte) (rgb >> 16);
            palette[i + 1] = (byte) (rgb >> 8);
            palette[i + 2] = (byte) rgb;
        }
        Files.write(out.resolve(name), palette);
    }

    /** A silent 8 kHz 8-bit mono WAV of exactly size bytes. */
    static void wav(Path out, String name, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("RIFF");
        data.writeInt(Integer.reverseBytes(size - 8));
        data.writeBytes("WAVEfmt ");
        data.writeInt(Integer.reverseBytes(16));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeInt(Integer.reverseBytes(8000));
        data.writeInt(Integer.reverseBytes(8000));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 8));
        data.writeBytes("data");
        data.writeInt(Integer.reverseBytes(size - 44));
        for (int i = 44; i < size; i++) {
            data.write(0x80);
        }
        Files.write(out.resolve(name), bytes.toByteArray());
    }
}
