import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules job 14 (the playoffs) rests on, run on the game's own PlayoffScreen in the started
 * MIDlet while the main menu is up (so no key or paint touches the bracket): a series is won at
 * 4 of 7, advanceRound pairs the winners and picks the home side, simulateGame never ties, and
 * playoffs.dat gives back the bracket it was given. PlayoffTest runs the job itself.
 */
public class PlayoffRulesTest {

    private static PlayoffScreen menu;

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        // A stored language skips the language choice, so three fires from screen 0 reach the main
        // menu.
        GameHarness.store("lang.dat", new byte[] { 0 });
        GameHarness.start();
        for (int id = 0; id < 3; id++) {
            GameHarness.waitForScreen(id, 1000);
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForScreen(3);
        menu = Basketball.screen;
    }

    /** A fresh bracket for this user team, as the Playoffs screen builds it on a first entry. */
    private static void newBracket(int userTeam) throws Exception {
        // Without deleting the saves first, setupPlayoffs restores the stored bracket, as the last
        // test shows, instead of building a fresh one.
        menu.deletePlayoffSaves();
        // userTeamId is static, hence the null instance.
        field("userTeamId").setByte(null, (byte) userTeam);
        menu.setupPlayoffs();
        // A score of 0 to 0 stands for no match played, so simulateRound simulates the user's game
        // too.
        Basketball.lastHomeScore = 0;
        Basketball.lastAwayScore = 0;
    }

    private static Field field(String name) throws Exception {
        Field f = PlayoffScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    private static int num(String name) throws Exception {
        return field(name).getInt(null);
    }

    private static byte[] bytes(String name) throws Exception {
        return (byte[]) get(name);
    }

    private static int[][] scores(String name) throws Exception {
        return (int[][]) get(name);
    }

    /** Hands over a played match that the user won by these scores, as GameScreen2.endGame does. */
    private static void userWins(int won, int lost) throws Exception {
        // The user's score goes to whichever side the user's team has in its series.
        boolean userHome = bytes("seriesHomeTeams")[num("userSeriesIndex")] == num("userTeamId");
        Basketball.lastHomeScore = userHome ? won : lost;
        Basketball.lastAwayScore = userHome ? lost : won;
        menu.simulateRound();
    }

    @Test
    public void seriesIsWonAtFourOfSevenAndWinnersMeetInTheNextRound() throws Exception {
        // Team 13 is the first seed slot: series 0, where it is the away side.
        newBracket(13);
        boolean[] done = (boolean[]) get("seriesDone");
        byte[] homeWins = bytes("homeSeriesWins"), awayWins = bytes("awaySeriesWins");
        byte[] played = bytes("gamesPlayedInSeries");
        for (int game = 0; game < 4; game++) {
            // The user's won match counts in series 0, every other series plays one game.
            userWins(90 + game, 80);
            assertEquals(game + 1, awayWins[0]);
            // Distinct scores, 90 to 93, show that each game lands in its own slot of series 0.
            assertEquals(90 + game, scores("gameScoresAway")[0][game]);
            assertEquals(80, scores("gameScoresHome")[0][game]);
            assertEquals("series 0 decided at 4 wins only", game == 3, done[0]);
            // Checked only before the deciding game: the fourth win plays the rest of the round
            // out, so the other counts then pass 1.
            for (int i = 0; game < 3 && i < 8; i++) {
                assertEquals("one game in series " + i, game + 1, played[i]);
            }
        }
        // The user's series over, the rest of the round is played out to 4 wins in each series.
        assertEquals(0, Basketball.lastHomeScore + Basketball.lastAwayScore);
        assertTrue((Boolean) get("roundComplete"));
        byte[] winners = bytes("roundWinnerIds"), winnerSeeds = bytes("roundWinnerSeeds");
        for (int i = 0; i < 8; i++) {
            assertTrue("series " + i + " done", done[i]);
            assertEquals(4, Math.max(homeWins[i], awayWins[i]));
            assertTrue(Math.min(homeWins[i], awayWins[i]) < 4);
            assertEquals(homeWins[i] + awayWins[i], played[i]);
            assertEquals(homeWins[i] == 4 ? bytes("seriesHomeTeams")[i] : bytes("seriesAwayTeams")[i], winners[i]);
        }
        assertEquals(13, winners[0]);

        // Equal seed ranks make the second winner the home side.
        winnerSeeds[2] = 5;
        winnerSeeds[3] = 5;
        // Copies, since advanceRound fills these arrays for the next round.
        byte[] w = winners.clone(), s = winnerSeeds.clone();
        menu.advanceRound();
        assertEquals(1, num("roundIndex"));
        assertEquals(4, num("seriesCount"));
        for (int i = 0; i < 4; i++) {
            boolean firstHome = s[2 * i] < s[2 * i + 1];
            // Second-round series follow the first round's eight: series 8 to 11 pair the winners
            // of 0-1, 2-3, 4-5 and 6-7.
            assertEquals(firstHome ? w[2 * i] : w[2 * i + 1], bytes("seriesHomeTeams")[8 + i]);
            assertEquals(firstHome ? w[2 * i + 1] : w[2 * i], bytes("seriesAwayTeams")[8 + i]);
            assertEquals(Math.min(s[2 * i], s[2 * i + 1]), bytes("homeSeedRanks")[8 + i]);
            // The bracket order stays: the winner of series 2i comes first.
            assertEquals(w[2 * i], bytes("firstTeamIds")[8 + i]);
            assertEquals(0, played[8 + i]);
        }
        assertEquals(w[3], bytes("seriesHomeTeams")[9]);
        // The winner of series 0 plays on in series 8.
        assertEquals(8, num("userSeriesIndex"));
    }

    @Test
    public void simulateGameNeverEndsInATie() throws Exception {
        newBracket(13);
        int homeWins = 0;
        // 30 teams, each ordered pair three times: 2610 games, each written to game 0 of series 0.
        for (int home = 0; home < 30; home++) {
            for (int away = 0; away < 30; away++) {
                for (int k = 0; away != home && k < 3; k++) {
                    boolean homeWon = menu.simulateGame(home, away, 0);
                    int h = scores("gameScoresHome")[0][0], a = scores("gameScoresAway")[0][0];
                    assertNotEquals(home + " v " + away, h, a);
                    assertEquals(h > a, homeWon);
                    assertTrue(h > 0 && a > 0);
                    homeWins += homeWon ? 1 : 0;
                }
            }
        }
        // Neither all home wins nor none: 0 < homeWins < 2610.
        assertTrue("both sides win games", homeWins > 0 && homeWins < 30 * 29 * 3);
    }

    /**
     * The static fields playoffs.dat holds, compared before and after a reload.
     */
    private static final String[] SAVED = { "userEliminated", "playoffMatch", "roundComplete", "userTeamId",
            "championId", "userSeriesIndex", "roundIndex", "seriesCount", "bracketX", "bracketY",
            "firstTeamIds", "secondTeamIds", "seriesHomeTeams", "seriesAwayTeams", "roundWinnerIds", "roundWinnerSeeds",
            "homeSeedRanks", "awaySeedRanks", "homeSeriesWins", "awaySeriesWins", "seriesLength",
            "gamesPlayedInSeries", "gameScoresHome", "gameScoresAway", "seriesDone", "roundTeamIds", "seedOrder" };

    private static String bracket() throws Exception {
        Object[] all = new Object[SAVED.length + 2];
        for (int i = 0; i < SAVED.length; i++) {
            all[i] = get(SAVED[i]);
        }
        all[SAVED.length] = Basketball.hasPlayoffs;
        all[SAVED.length + 1] = Basketball.playoffState;
        // deepToString compares array contents rather than identities.
        return Arrays.deepToString(all);
    }

    @Test
    public void playoffsDatGivesBackTheBracket() throws Exception {
        // A first round that the user wins 130 to 128 each game, and one game of the second.
        newBracket(29);
        while (!(Boolean) get("roundComplete")) {
            // Scores above 127 do not fit a signed byte, so the round trip also covers how wide
            // the scores are stored.
            userWins(130, 128);
        }
        menu.advanceRound();
        userWins(130, 128);
        Basketball.hasPlayoffs = true;
        Basketball.playoffState = 7;
        menu.savePlayoffs();
        String saved = bracket();
        RecordStore rs = RecordStore.openRecordStore("playoffs.dat", false);
        // The whole bracket is one 442-byte record; adding or resizing a saved field changes this.
        assertEquals(442, rs.getRecordSize(1));
        rs.closeRecordStore();

        // More games and a cleared flag, then the bracket as a resume builds it: from the store.
        menu.simulateRound();
        Basketball.hasPlayoffs = false;
        Basketball.playoffState = 0;
        menu.setupPlayoffs();
        assertEquals(saved, bracket());
    }
}
