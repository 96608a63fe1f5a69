import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The saved match in savegame.dat: GameScreen2.beginSave, saveStep (steps 0-13: court at 0, ball
 * at 154, home and away team at 204 and 288, player n at 372 + 167n), writeSaveMarker (the byte at
 * 2155, the first preference), then beginLoad and loadStep (steps 1-14) read it back. The MIDlet
 * waits on the main menu while the test saves and loads matches of its own.
 */
public class SaveFormatTest {

    /** The saved fields, in the order the blocks write them; "name:n" keeps n of each array row. */
    static final String[] COURT = { "userSide", "arrowShown", "checkedFlag", "menuShown", "ballOutOfCourt",
            "inBackcourt", "introTimer", "tipWinnerStart", "arrowX", "arrowY", "arrowIndex", "animStep",
            "animMode", "messageTime", "period", "gameClock", "displayedSeconds", "shotClock", "possessionClock",
            "inboundClock", "cooldown", "dirtyMask", "sideSign", "reserved1", "reserved2", "messageText",
            // ball
            "shotGoesIn", "inCourt", "shotPoints", "phase", "savedPos", "targetPos", "ballPos", "ballVel",
            // teams
            "teamStart", "teamTurnovers", "teamPlay", "teamStep", "teamStepCount", "teamStats:16" };
    /**
     * Player n's block starts at 372 + 167n: player 9 at 1875, ending at 2042, inside the first
     * 2048 bytes.
     */
    static final String[] PLAYER = { "twoPointAttempts", "threePointAttempts", "twoPointMade", "threePointMade",
            "steals", "assists", "turnovers", "blocks", "userControlled", "humanTeam", "busy", "hasBall",
            "onOffense", "headingLocked", "awaitingPass", "atTarget", "covering", "chasesBall", "contacted",
            "courtSlot", "depth", "playSet", "playStep", "loadedStep", "waitTicks", "stepAction", "stepTarget",
            "basketDistance", "basketDx", "basketDy", "direction", "courtDistance", "handX", "handY",
            "frameId", "frameIndex", "state", "headingTimer", "reactionTimer", "basketHeading", "targetHeading",
            "heading", "straightSpeed", "diagonalSpeed", "arriveRadius", "nextPos", "pos", "velocity", "target:2" };

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        SaveTest.startAtTheMainMenu();
    }

    static Field field(Object o, String name) throws Exception {
        // Only the part before ':' names the field.
        Field f = o.getClass().getDeclaredField(name.split(":")[0]);
        f.setAccessible(true);
        return f;
    }

    /** Gives the named fields (every element of arrays) random values when r is set; lists them. */
    static String fields(Object o, String[] names, Random r) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String name : names) {
            Field f = field(o, name);
            Object v = f.get(o);
            if (r != null) {
                if (f.getType() == String.class) {
                    // Strings get a fresh value, so one that is not saved shows in the comparison.
                    f.set(o, "HEADLINE " + r.nextInt(1000));
                } else if (v instanceof int[][]) {
                    // Only rows 0 and 1 of a two-row table are scrambled and compared.
                    fill(((int[][]) v)[0], r);
                    fill(((int[][]) v)[1], r);
                } else if (v instanceof int[]) {
                    fill((int[]) v, r);
                } else if (v instanceof Boolean) {
                    f.setBoolean(o, r.nextBoolean());
                } else {
                    // Byte fields stay bytes; other numbers get an int.
                    f.set(o, v instanceof Byte ? (Object) (byte) r.nextInt() : (Object) r.nextInt());
                }
                v = f.get(o);
            }
            // Without ':n' keep is -1, so every int[][] field must carry a count or copyOf throws.
            int keep = name.contains(":") ? Integer.parseInt(name.split(":")[1]) : -1;
            if (v instanceof int[][]) {
                v = new int[][] { Arrays.copyOf(((int[][]) v)[0], keep), Arrays.copyOf(((int[][]) v)[1], keep) };
            } else if (keep >= 0) {
                v = Arrays.copyOf((int[]) v, keep);
            }
            // Wrapped in an array so that numbers and arrays print the same way.
            s.append(name).append('=').append(Arrays.deepToString(new Object[] { v })).append('\n');
        }
        return s.toString();
    }

    static void fill(int[] a, Random r) {
        for (int i = 0; i < a.length; ++i) {
            a[i] = r.nextInt();
        }
    }

    /** The saved fields of the match and its ten players, scrambled first when r is set. */
    static String fields(GameScreen2 m, Random r) throws Exception {
        StringBuilder s = new StringBuilder(fields(m, COURT, r));
        for (Player2 p : (Player2[]) field(m, "players").get(m)) {
            s.append(fields(p, PLAYER, r));
        }
        return s.toString();
    }

    /** A match of these teams set up as StartingGame and LoadingGame do, kept off the screen. */
    static GameScreen2 match(int home, int away) {
        GameScreen2 m = new GameScreen2(false);
        // Removed from roots so that only the test drives it.
        Widget.roots.removeElement(m);
        assertTrue(m.handleSetup(home, away));
        return m;
    }

    static byte[] savegame() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("savegame.dat", false);
        byte[] bytes = new byte[4096];
        // Record 1 fills bytes 0-2047 and record 2 follows at 2048: the marker at 2155 is byte 107
        // of record 2.
        System.arraycopy(rs.getRecord(1), 0, bytes, 0, 2048);
        System.arraycopy(rs.getRecord(2), 0, bytes, 2048, rs.getRecordSize(2));
        rs.closeRecordStore();
        return bytes;
    }

    static void save(GameScreen2 m, int steps) {
        assertTrue(m.beginSave());
        for (int step = 0; step < steps; ++step) {
            m.saveStep();
        }
    }

    @Test
    public void matchAndPlayersAreReadBackAsWritten() throws Exception {
        // A fixed seed, so each run writes the same values.
        Random r = new Random(2155);
        GameScreen2 saved = match(7, 21);
        String written = fields(saved, r);
        Basketball.homeTeamId = 7;
        Basketball.awayTeamId = 21;

        // A save left half way keeps the marker at 2155 cleared; a finished one sets it.
        save(saved, 6);
        RecordStoreBuffer.close();
        assertEquals(0, savegame()[2155]);
        assertFalse(Basketball.hasSavedMatch);
        save(saved, 14);
        saved.writeSaveMarker();
        assertTrue(Basketball.hasSavedMatch);
        byte[] bytes = savegame();
        assertEquals(1, bytes[2155]);
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals("the teams and side that LoadingGame reads first", "7 21 " + field(saved, "userSide").get(saved),
                header.readInt() + " " + header.readInt() + " " + header.readBoolean());

        // Load into a new match; the ball and backcourt fields are static, so they are scrambled too.
        Basketball.homeTeamId = Basketball.awayTeamId = 0;
        // Scrambling the saved match again also changes the static fields, so the load must supply
        // them.
        fields(saved, r);
        GameScreen2 loaded = match(7, 21);
        assertTrue(loaded.beginLoad());
        // loadStep moves taskStep on, through steps 1 to 14.
        for (Basketball.taskStep = 1; Basketball.taskStep < 15;) {
            loaded.loadStep();
        }
        RecordStoreBuffer.close();
        // The team ids, zeroed above, come back from the save too.
        assertEquals("7 21\n" + written, Basketball.homeTeamId + " " + Basketball.awayTeamId + "\n" + fields(loaded, null));
    }

    @Test
    public void missingStore() throws Exception {
        GameScreen2 m = match(2, 3);
        // Without savegame.dat a save cannot begin (SaveError), and Load Game finds none.
        RecordStore.deleteRecordStore("savegame.dat");
        assertFalse(m.beginSave());
        SaveTest.choose(3, 3, 25);
        SaveTest.choose(25, 0, 26);
        SaveTest.choose(26, 0, 3);
        // Without posave.dat a playoff match cannot be loaded.
        PlayoffScreen.playoffMatch = true;
        assertFalse(m.beginLoad());
        // Cleared so that later tests load ordinary matches.
        PlayoffScreen.playoffMatch = false;
    }
}
