import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 14, the playoffs, as a user runs them. This run: Playoffs (1200) on the main menu, a team
 * picked on SelTeamRats (12), the bracket (34), one game played (and saved on the way), its final
 * score counted in the user's series, back to the main menu. Then the phone restarts: a new JVM
 * ({@link Restarted}) with this run's record stores resumes the bracket with 1200, simulates the
 * rest to a champion, and its main menu deletes the finished bracket. PlayoffRulesTest covers the
 * rules underneath.
 */
public class PlayoffTest {

    @Test
    public void playsOneGameThenResumesAfterARestartAndSimulatesToAChampion() throws Exception {
        // A stored language skips the language choice.
        GameHarness.store("lang.dat", new byte[] { 0 });
        GameHarness.start();
        toMainMenu();
        // The game-length option (Options 1011 gives 3 or 5 minutes a quarter), 3 s a quarter
        // here so that the match ends within the test.
        Basketball.gameTime = 3000;
        // Playoffs is the third main-menu item.
        keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitForScreen(12);
        // The picked team is read back as awayTeamId; its offence rating, teamOffense[1], shows in
        // widget 238.
        GameHarness.press(GameHarness.RIGHT);
        int team = Basketball.awayTeamId;
        assertEquals("the team's ratings", "" + Basketball.teamOffense[1], Basketball.screen.findChild(238).text);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(34);
        assertEquals(team, num("userTeamId"));
        int series = num("userSeriesIndex");
        // The user's series, whichever side the team has in it.
        int home = ((byte[]) get("seriesHomeTeams"))[series], away = ((byte[]) get("seriesAwayTeams"))[series];
        assertTrue(home == team || away == team);

        // Select closes the welcome panel; down, held, scrolls the bracket.
        GameHarness.press(GameHarness.FIRE);
        int scrollY = num("scrollY");
        // Held for 500 ms rather than pressed, so the bracket scrolls while the key is down.
        GameHarness.keyDown(GameHarness.DOWN);
        GameHarness.sleep(500);
        GameHarness.keyUp(GameHarness.DOWN);
        assertTrue("scrolled", num("scrollY") > scrollY);
        // Select offers play or simulate; select plays, the user's series' teams.
        keys(GameHarness.FIRE, GameHarness.FIRE);
        // Screen 29 comes up with the series' teams set, then 41, where fire starts the match.
        GameHarness.waitForScreen(29);
        assertEquals(home, Basketball.homeTeamId);
        assertEquals(away, Basketball.awayTeamId);
        GameHarness.waitForScreen(41);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMatch();
        // Saved on the way (posave.dat): Menu, Save Game, Yes, OK, Resume.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(6);
        // Save Game is three down from the top of the match menu.
        keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitForScreen(21);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(24);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(6);
        // A basket for the home team, on the match's own count: the game can't end 0-0, which
        // the bracket takes for a game not played (and simulates instead).
        Basketball.match.addStat(Basketball.match.getHomeTeam(), 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMatch();
        // Played with taps of fire (inbounds, passes, steals), continued after each quarter.
        GameHarness.waitFor("the end of the match", () -> {
            if (GameHarness.screenId() == 42) {
                GameHarness.press(GameHarness.FIRE);
            } else if (GameHarness.matchRunning()) {
                GameHarness.press(GameHarness.FIRE);
                GameHarness.sleep(200);
            }
            return Basketball.match.isGameOver();
        }, 180000);
        // Read at once, while the ended match is still at hand.
        int homeScore = Basketball.match.getTotalScore(0), awayScore = Basketball.match.getTotalScore(1);
        // OK on the end-of-game overlay opens the "game over" menu, Back the results.
        GameHarness.waitFor("the game over", () -> GameHarness.screenId() == 50 || GameHarness.screenId() == 6, 10000);
        if (GameHarness.screenId() == 50) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForScreen(6);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(9);
        // Continue: the bracket, with the match counted in the user's series.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(34);
        assertEquals(homeScore, ((int[][]) get("gameScoresHome"))[series][0]);
        assertEquals(awayScore, ((int[][]) get("gameScoresAway"))[series][0]);
        // Home gets the win unless away scored more: 0 home wins only when away outscored home.
        assertEquals("a tie counts for home", awayScore > homeScore ? 0 : 1, ((byte[]) get("homeSeriesWins"))[series]);
        // Every other series also played one game, as the user's did.
        for (int i = 0; i < 8; i++) {
            assertEquals("one game in series " + i, 1, ((byte[]) get("gamesPlayedInSeries"))[i]);
        }
        // Back closes the results, back again saves the bracket and leaves for the main menu.
        keys(GameHarness.SOFT_RIGHT, GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(3);

        // The restart: the phone's record stores go to a new JVM.
        LinkedHashMap<String, byte[][]> stores = new LinkedHashMap<String, byte[][]>();
        // Every record of every store, in id order 1 to n; LinkedHashMap keeps the listing order
        // for the copy.
        for (String name : RecordStore.listRecordStores()) {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[][] records = new byte[rs.getNumRecords()][];
            for (int i = 0; i < records.length; i++) {
                records[i] = rs.getRecord(i + 1);
            }
            stores.put(name, records);
            rs.closeRecordStore();
        }
        File file = File.createTempFile("playoffs", ".run");
        file.deleteOnExit();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        // Read back in this order as run[0] to run[3].
        out.writeObject(new Object[] { team, homeScore, awayScore, stores });
        out.close();
        File log = new File(file.getPath() + ".log");
        log.deleteOnExit();
        // The same Java and class path, with the harness's loader as the system class loader there
        // too.
        Process restarted = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Xshare:off", "-Djava.system.class.loader=GameHarness$Loader", "-cp",
                System.getProperty("java.class.path"), Restarted.class.getName(), file.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // At most 120 s; destroy ends a run that timed out, and the log's last 3000 characters go
        // into the failure message.
        boolean ended = restarted.waitFor(120, TimeUnit.SECONDS);
        restarted.destroy();
        String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue("the restarted run: " + output.substring(Math.max(0, output.length() - 3000)),
                ended && restarted.exitValue() == 0);
    }

    /** The run after the restart, in its own JVM; it exits with 0 when it passes. */
    public static final class Restarted {
        /**
         * The exit code carries the result; System.exit ends the JVM even with the game's threads
         * still running.
         */
        public static void main(String[] args) {
            try {
                run(args[0]);
                System.exit(0);
            } catch (Throwable e) {
                e.printStackTrace();
                System.exit(1);
            }
        }

        @SuppressWarnings("unchecked")
        private static void run(String file) throws Exception {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            Object[] run = (Object[]) in.readObject();
            in.close();
            for (java.util.Map.Entry<String, byte[][]> e : ((LinkedHashMap<String, byte[][]>) run[3]).entrySet()) {
                GameHarness.store(e.getKey(), e.getValue());
            }
            GameHarness.start();
            toMainMenu();
            // The saved bracket makes Playoffs ask to resume (25) rather than open the team
            // choice.
            keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
            // "Resume your playoffs?" Yes: the bracket, as the saved match has been played since.
            GameHarness.waitForScreen(25);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitForScreen(34);
            int series = num("userSeriesIndex");
            assertEquals(run[0], num("userTeamId"));
            // The game played before the restart is in the restored bracket.
            assertEquals(run[1], ((int[][]) get("gameScoresHome"))[series][0]);
            assertEquals(run[2], ((int[][]) get("gameScoresAway"))[series][0]);

            // Simulate: select, left to Simulate, select; select closes each results panel (a
            // decided round advances). Out of the playoffs or after the final, select leaves.
            for (int n = 0; GameHarness.screenId() == 34; n++) {
                // Bounds the loop at 100 presses.
                assertTrue("the playoffs end", n < 100);
                // Left only when the panel is up with Play still selected.
                if ((Boolean) get("showOverlay") && !(Boolean) get("simulateSelected")) {
                    GameHarness.press(GameHarness.LEFT);
                }
                // Series 0-7, 8-11, 12-13 and 14: the final is series 14, and after it roundIndex
                // is 4.
                if (num("roundIndex") == 4 && !Basketball.showResults) {
                    assertEquals("champion", ((byte[]) get("roundWinnerIds"))[14], num("championId"));
                }
                GameHarness.press(GameHarness.FIRE);
            }
            GameHarness.waitForScreen(3);
            assertEquals(4, num("roundIndex"));
            // The finished bracket is gone: Playoffs starts a new one with the team choice.
            keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
            GameHarness.waitForScreen(12);
        }
    }

    private static void keys(int... codes) {
        for (int code : codes) {
            GameHarness.press(code);
        }
    }

    private static void toMainMenu() {
        for (int id = 0; id < 3; id++) {
            GameHarness.waitForScreen(id, 1000);
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForScreen(3);
    }

    private static Object get(String name) throws Exception {
        Field f = PlayoffScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }
}
