import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 10, 11 and 13 as a user does them: a match saved from the pause menu, left and loaded
 * from the main menu, and the win/loss record. The MIDlet starts once (see GameHarness) on a
 * later run's language, and each test begins and ends on the main menu.
 */
public class SaveTest {

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        // A stored language makes this a later run, so the splashes lead to the main menu (3), not
        // the language screen (51).
        GameHarness.store("lang.dat", new byte[] { 0 });
        // An earlier run's savegame.dat as saveGame pages it, the preferences at 2155: sound and
        // hints on, 3-minute periods, level 1, 2 wins, 1 loss and 6 points.
        ByteArrayOutputStream prefs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(prefs);
        // The first record holds 2048 bytes, so 2155 - 2048 = 107 bytes of the second record come
        // before the preferences.
        out.write(new byte[2155 - 2048]);
        // In StoreTest's order this first flag is hasSavedMatch.
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeInt(180000);
        out.writeInt(1);
        out.writeShort(2);
        out.writeShort(1);
        // This third count is read back as Basketball.ties, and the profile shows it as Points.
        out.writeShort(6);
        GameHarness.store("savegame.dat", new byte[2048], prefs.toByteArray());
        GameHarness.start();
        GameHarness.waitForScreen(0, 1000);
        for (int splash = 0; splash < 3; ++splash) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForScreen(3, 1000);
    }

    /** Presses select on the item `down` places below the first of the menu screen `id`. */
    static void choose(int id, int down, int next) {
        // Waiting first keeps the presses from landing on the screen before.
        GameHarness.waitForScreen(id);
        for (int i = 0; i < down; ++i) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        // A negative next leaves the wait to the caller, as on a resume, which goes back into the
        // match rather than to a menu screen.
        if (next >= 0) {
            GameHarness.waitForScreen(next);
        }
    }

    /** Waits on screen `id` until it moves on to `next`; returns the highest progress shown. */
    static int progressOf(int id, int next) {
        GameHarness.waitForScreen(id);
        int most = 0;
        // The progress is polled every 5 ms, so a value shown for less time may be missed. Only
        // the highest value seen counts.
        while (GameHarness.screenId() == id) {
            most = Math.max(most, Basketball.canvas.progress);
            GameHarness.sleep(5);
        }
        GameHarness.waitForScreen(next);
        return most;
    }

    /**
     * The text that the focused screen draws with its white font, read back from the glyph cells
     * that BitmapFont.drawString clips out of the font sheet (28 a row: '!' to 'Z', then 'a' to
     * 'z'); spaces are not drawn, so they are left out. One line per row of glyphs.
     */
    static String shownText() {
        final BitmapFont font = ((PlayoffScreen) Widget.getFocused()).textRenderer;
        final Map<Integer, StringBuilder> rows = new TreeMap<Integer, StringBuilder>();
        Widget.getFocused().paint(new Graphics() {
            int clipX, clipY;

            // drawString clips one glyph cell and draws the whole sheet offset from it, so the
            // clip corner minus the sheet corner locates the cell.
            public void clipRect(int x, int y, int width, int height) {
                clipX = x;
                clipY = y;
            }

            // The rest of the drawing is let go (the stand-in Graphics would throw).
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 176; }
            public int getClipHeight() { return 208; }
            public void setClip(int x, int y, int width, int height) { }
            public void setColor(int rgb) { }
            public void fillRect(int x, int y, int width, int height) { }
            public void drawRect(int x, int y, int width, int height) { }
            public void drawLine(int x1, int y1, int x2, int y2) { }
            public void drawRegion(Image i, int x, int y, int w, int h, int t, int dx, int dy, int a) { }

            public void drawImage(Image image, int x, int y, int anchor) {
                if (image == font.image) {
                    // For example, a sheet drawn 3 cells left of the clip and 1 above gives cell 3
                    // + 28 = 31, which is '!' + 31 = '@'. Cell 60 gives 'a' + 2 = 'c'.
                    int cell = (clipX - x) / font.cellWidth + 28 * ((clipY - y) / font.cellHeight);
                    // Rows are keyed by the clip's top in a TreeMap, so they come out top to
                    // bottom. Within a row, glyphs are kept in drawing order.
                    rows.computeIfAbsent(clipY, k -> new StringBuilder())
                            .append((char) (cell < 58 ? '!' + cell : 'a' + cell - 58));
                }
            }
        });
        StringBuilder text = new StringBuilder();
        for (StringBuilder row : rows.values()) {
            text.append(row).append('\n');
        }
        return text.toString();
    }

    /** The profile's lines come first, above its buttons. */
    static void assertProfile(String lines) {
        String shown = shownText();
        assertTrue(shown, shown.startsWith(lines));
    }

    /** What a save must bring back: teams, side, score, period, clocks and the ten positions. */
    static String state(GameScreen2 m) throws Exception {
        StringBuilder s = new StringBuilder();
        // The state is one string, so a failed comparison shows every differing field at once.
        s.append(Basketball.homeTeamId).append(' ').append(Basketball.awayTeamId).append(' ')
                .append(m.getTeamName(0)).append(' ').append(m.getTeamName(1)).append(" user home ")
                .append(SaveFormatTest.field(m, "userSide").get(m)).append(" score ").append(m.getTotalScore(0)).append('-')
                .append(m.getTotalScore(1)).append(" period ").append(m.period).append(" clocks ")
                .append(m.gameClock).append(' ').append(m.shotClock).append(" at");
        for (int team = 0; team < 2; ++team) {
            for (int row = 0; row < 5; ++row) {
                Player2 p = m.getPlayer(team, row);
                s.append(' ').append(Arrays.toString(new int[] { p.getX(), p.getY(), p.getZ() }));
            }
        }
        return s.toString();
    }

    @Test
    public void aMatchSavedLeftAndLoadedGoesOnWhereItWas() throws Exception {
        // Quick play on the away side; the help page and the tip-off overlay lead into the match.
        choose(3, 1, 11);
        GameHarness.press(GameHarness.LEFT);
        choose(11, 0, 17);
        choose(17, 0, 41);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMatch();
        final GameScreen2 match = Basketball.match;
        // Up is held until the clock has run over a second, so a match that loads as a fresh
        // tip-off cannot pass.
        GameHarness.keyDown(GameHarness.UP);
        GameHarness.waitFor("the clock to run", () -> match.gameClock < Basketball.gameTime - 1000, 15000);
        GameHarness.keyUp(GameHarness.UP);

        // Back pauses; save asks, writes its steps with a progress bar and reports.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // The state is read only once the pause screen is up, so nothing moves between the read
        // and the save.
        GameHarness.waitForScreen(6);
        String saved = state(match);
        // The fourth pause item saves. Screen 21 asks, 23 shows the progress and 24 reports.
        choose(6, 3, 21);
        choose(21, 0, 23);
        assertEquals("one progress step a save step", 14, progressOf(23, 24));
        choose(24, 0, 6);

        // Quit the match (to EndGame, then the main menu).
        choose(6, 4, 16);
        choose(16, 0, 8);
        choose(8, 0, 3);

        // Load from the main menu: it asks, loads in steps with a progress bar and reports.
        choose(3, 3, 25);
        choose(25, 0, 27);
        assertTrue(progressOf(27, 28) >= 14);
        GameScreen2 loaded = Basketball.match;
        // The loaded match is a new object, so equal state can only come from the load.
        assertNotSame(match, loaded);
        assertEquals(saved, state(loaded));

        // On to the pause menu and resume: the clock runs on from the saved time.
        choose(28, 0, 6);
        choose(6, 0, -1);
        GameHarness.waitForMatch();
        final int clock = loaded.gameClock;
        // The clock must drop half a second within 5 s, which shows the loaded clock runs rather
        // than staying still.
        GameHarness.waitFor("the clock to run on", () -> loaded.gameClock < clock - 500, 5000);

        // Leave again to the main menu.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        choose(6, 4, 16);
        choose(16, 0, 8);
        choose(8, 0, 3);
    }

    /** Reads the preferences back from savegame.dat, as startApp does on the next run. */
    static void restart() throws Exception {
        // A field that loadSave leaves unset stays -1 and fails the check.
        Basketball.wins = Basketball.losses = Basketball.ties = -1;
        Method loadSave = Basketball.class.getDeclaredMethod("loadSave");
        loadSave.setAccessible(true);
        loadSave.invoke(null);
    }

    @Test
    public void aFinishedGameCountsInTheRecordThatTheProfileShowsAndErases() throws Exception {
        // An earlier run's record, 2 won and 1 lost (see startAtTheMainMenu).
        choose(3, 4, 4);
        choose(4, 6, 36);
        // Win% drops the fraction: 2 of 3 is 66.7, shown as 66.
        assertProfile("Wins:2\nLosses:1\nWin%:66\nPoints:6\n");
        choose(36, 1, 4);
        GameHarness.press(GameHarness.SOFT_RIGHT);

        // A whole game. Four periods of 3 or 5 minutes are too long for a test, so the stored
        // game length is cut below the 0.75 s at which the match ends a period: each period ends
        // at its first chance, 0-0 after four goes to overtime up to the 15th, and the tie counts
        // as a loss. Select moves on from the tip-off and the breaks between periods.
        Basketball.gameTime = 500;
        choose(3, 1, 11);
        GameHarness.press(GameHarness.RIGHT);
        choose(11, 0, 17);
        choose(17, 0, 41);
        final GameScreen2 match = Basketball.match;
        // Select every 200 ms passes the tip-off and each break. Fifteen short periods fit well
        // within 90 s.
        GameHarness.waitFor("the end of the game", () -> {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.sleep(200);
            return match.isGameOver();
        }, 90000);
        // The length is set back before the main menu stores the preferences, so 500 ms is not
        // written as the game length.
        Basketball.gameTime = 180000;
        assertEquals("0-0 after period 15, 2 won, 2 lost", match.getTotalScore(0) + "-" + match.getTotalScore(1)
                + " after period " + match.period + ", " + Basketball.wins + " won, " + Basketball.losses + " lost");

        // Back, under the game's last banner, pauses the finished match; back again shows the
        // Results, and their button leads to the main menu.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(6);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        choose(9, 0, 3);
        // The main menu stores the record: the next run reads it, and the profile shows it.
        restart();
        // Ties, shown as Points, stays at 6 through the game.
        assertEquals("2 2 6", Basketball.wins + " " + Basketball.losses + " " + Basketball.ties);
        choose(3, 4, 4);
        choose(4, 6, 36);
        assertProfile("Wins:2\nLosses:2\nWin%:50\nPoints:6\n");

        // Erase asks first; the left soft key erases, and the next run reads the empty record.
        choose(36, 0, 40);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(36);
        assertProfile("Wins:0\nLosses:0\nWin%:0\nPoints:0\n");
        // The way back goes through the main menu, which stores the emptied record before restart
        // reads it.
        choose(36, 1, 4);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(3);
        restart();
        assertEquals("0 0 0", Basketball.wins + " " + Basketball.losses + " " + Basketball.ties);
    }
}
