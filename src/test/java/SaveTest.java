import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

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
        GameHarness.store("lang.dat", new byte[] { 0 });
        GameHarness.start();
        GameHarness.waitForScreen(0, 1000);
        for (int splash = 0; splash < 3; ++splash) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForScreen(3, 1000);
    }

    /** Presses select on the item `down` places below the first of the menu screen `id`. */
    static void choose(int id, int down, int next) {
        GameHarness.waitForScreen(id);
        for (int i = 0; i < down; ++i) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        if (next >= 0) {
            GameHarness.waitForScreen(next);
        }
    }

    /** Waits on screen `id` until it moves on to `next`; returns the highest progress shown. */
    static int progressOf(int id, int next) {
        GameHarness.waitForScreen(id);
        int most = 0;
        while (GameHarness.screenId() == id) {
            most = Math.max(most, Basketball.canvas.progress);
            GameHarness.sleep(5);
        }
        GameHarness.waitForScreen(next);
        return most;
    }

    /** What a save must bring back: teams, side, score, period, clocks and the ten positions. */
    static String state(GameScreen2 m) {
        StringBuilder s = new StringBuilder();
        s.append(Basketball.offsetX).append(' ').append(Basketball.offsetY).append(' ')
                .append(m.getTeamName(0)).append(' ').append(m.getTeamName(1)).append(" user home ")
                .append(m.isUserTeam(0)).append(" score ").append(m.getTotalScore(0)).append('-')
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
    public void aMatchSavedLeftAndLoadedGoesOnWhereItWas() {
        // Quick play on the away side; the help page and the tip-off overlay lead into the match.
        choose(3, 1, 11);
        GameHarness.press(GameHarness.LEFT);
        choose(11, 0, 17);
        choose(17, 0, 41);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMatch();
        final GameScreen2 match = Basketball.match;
        GameHarness.keyDown(GameHarness.UP);
        GameHarness.waitFor("the clock to run", () -> match.gameClock < Basketball.gameTime - 1000, 15000);
        GameHarness.keyUp(GameHarness.UP);

        // Back pauses; save asks, writes its steps with a progress bar and reports.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(6);
        String saved = state(match);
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
        assertNotSame(match, loaded);
        assertEquals(saved, state(loaded));

        // On to the pause menu and resume: the clock runs on from the saved time.
        choose(28, 0, 6);
        choose(6, 0, -1);
        GameHarness.waitForMatch();
        final int clock = loaded.gameClock;
        GameHarness.waitFor("the clock to run on", () -> loaded.gameClock < clock - 500, 5000);

        // Leave again to the main menu.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        choose(6, 4, 16);
        choose(16, 0, 8);
        choose(8, 0, 3);
    }
}
