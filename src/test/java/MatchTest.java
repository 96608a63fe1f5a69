import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 5-7, 9, 12 and 18 on one MIDlet, in the order of the names: quick play and team select,
 * the three-step start, a whole match played with the keys (paused once, and sound turned off
 * for the second half), then Results, the statistics and the way out over EndGame. The match
 * is short: the game length preference (Basketball.gameTime, which the Options item sets) is
 * put to 15 s a quarter before the match starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    /**
     * Screen ids that waitForScreen and screenId compare against; END_GAME and SURE are reached
     * only from the game-over menu.
     */
    static final int MAIN = 3, GAME_OPTIONS = 5, PAUSE = 6, END_GAME = 8, RESULTS = 9, TEAMS = 10,
            SIDE = 11, PLAYER_STATS = 15, TEAM_STATS = 14, SURE = 16, HELP = 17, STARTING = 29,
            TIP_OFF = 41, QUARTER_OVER = 42, GAME_OVER = 50;

    /** Plays of the sounds horn, swish, brick and cheer, counted by the match's Sound objects. */
    static final int[] plays = new int[4];

    @BeforeClass
    public static void toMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitForScreen(0, 1000);
        for (int splash = 0; splash < 3; ++splash) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForScreen(51, 1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(MAIN, 2000);
        // Set after the main menu is up and before any match starts, so every quarter is 15 s of
        // game clock (four quarters, 60 s, without overtime).
        Basketball.gameTime = 15000;
    }

    static PlayoffScreen screen() {
        return (PlayoffScreen) Widget.getFocused();
    }

    static void choose(int item, int opens) {
        // At most 12 DOWN presses; if the item is not focused by then, the assert below fails
        // rather than pressing FIRE on the wrong item.
        for (int i = 0; i < 12 && screen().getFocusedIndex() != item; ++i) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(item, screen().getFocusedIndex());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(opens, 5000);
    }

    static String text(int child) {
        return screen().findChild(child).text;
    }

    @Test
    public void a_quickPlayPicksTwoDifferentTeams() {
        choose(1003, SIDE);
        assertNotEquals(Basketball.homeTeamId, Basketball.awayTeamId);
        assertNotEquals(Basketball.teamNames[0], Basketball.teamNames[1]);
        // Back leaves quick play for the main menu, not for team select.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(MAIN);
    }

    @Test
    public void b_teamSelectCyclesTheThirtyTeamsAndStartsInThreeSteps() {
        choose(1002, TEAMS);
        int away = Basketball.awayTeamId;
        String[] names = new String[30];
        for (int i = 0; i < 30; ++i) {
            // The logo is read only once it is non-null, so assertNotSame compares a loaded logo
            // with the next one.
            GameHarness.waitFor("the away logo", () -> Basketball.matchLogos[0] != null, 2000);
            Object logo = Basketball.matchLogos[0];
            GameHarness.press(GameHarness.RIGHT);
            assertNotSame("the logo follows the team", logo, Basketball.matchLogos[0]);
            // RIGHT steps the away id up by one and wraps: away 29 with i 0 gives 0.
            assertEquals((away + i + 1) % 30, Basketball.awayTeamId);
            names[Basketball.awayTeamId] = Basketball.teamNames[1];
            assertEquals(Basketball.coachNames[1] + " " + names[Basketball.awayTeamId], text(233));
        }
        // Thirty distinct names mean each of the thirty ids was shown exactly once.
        assertEquals(30, new java.util.HashSet<String>(java.util.Arrays.asList(names)).size());
        // Down switches the side that left and right change: now the home team.
        int home = Basketball.homeTeamId;
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT);
        // LEFT steps back one with wrap: home 0 gives 29.
        assertEquals((home + 29) % 30, Basketball.homeTeamId);
        assertEquals(Basketball.coachNames[0] + " " + Basketball.teamNames[0], text(234));
        assertEquals(away, Basketball.awayTeamId);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(SIDE);
        // FIRE before a side is picked must leave the screen on SIDE.
        GameHarness.press(GameHarness.FIRE);
        assertEquals("no side chosen yet", SIDE, GameHarness.screenId());
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(HELP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(STARTING);
        int steps = 0;
        // Polled every 5 ms; each change of taskStep counts as one step, so a step shorter than
        // the poll could go uncounted.
        for (int last = -1; GameHarness.screenId() == STARTING; GameHarness.sleep(5)) {
            if (Basketball.taskStep != last) {
                last = Basketball.taskStep;
                ++steps;
            }
            assertTrue(Basketball.canvas.progress <= Basketball.canvas.progressMax);
        }
        assertEquals("steps 0, 4 and 8", 3, steps);
        GameHarness.waitForScreen(TIP_OFF);
        GameScreen2 match = Basketball.match;
        assertEquals(Basketball.teamNames[0], match.getTeamName(match.getHomeTeam()));
        assertEquals("the user plays the home team", match.getHomeTeam(), GameScreen2.userTeam);
        // The counting sounds go in before the tip-off is pressed in the next test, so every play
        // of the match is counted.
        for (int i = 0; i < 4; ++i) {
            final int sound = i;
            GameScreen2.sounds[i] = new Sound(new byte[0], Sound.FORMAT_WAV) {
                public void play(int loops) {
                    ++plays[sound];
                    super.play(loops);
                }
            };
        }
    }

    @Test
    public void c_firstHalfIsPlayedWithTheKeysAndThePauseMenu() {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMatch();
        GameScreen2 match = Basketball.match;
        // Below 14000 means at least a second of the 15000 has run, so the pause below happens
        // mid-quarter.
        GameHarness.waitFor("the clock", () -> match.gameClock < 14000, 10000);

        // Pause: team stats and options come back to it, resume goes on where it stopped.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(PAUSE);
        // Taken on entering the pause; the assert after the two submenus shows that neither moved
        // the clock.
        int clock = match.gameClock;
        choose(1018, TEAM_STATS);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(PAUSE);
        choose(1198, GAME_OPTIONS);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(PAUSE);
        assertEquals(clock, match.gameClock);
        choose(1017, -1);
        GameHarness.waitForMatch();

        // On defence a tap of fire switches the user's player and holding it jumps; with the
        // ball a tap passes it. The game runs on between a look and a key, so a key that comes
        // when the moment has passed (the player busy, the ball gone) is tried again.
        BooleanSupplier defending = () -> match.getPhase() == 3 && !me(match).isBusy() && !me(match).isInSpecialAction()
                && match.getBallHolder().getTeamIndex() != GameScreen2.userTeam;
        Player2 was = null;
        // Up to 20 tries, stopping as soon as the selected player differs from the one before the
        // tap.
        for (int i = 0; i < 20 && (was == null || was == me(match)); ++i) {
            play(defending);
            was = me(match);
            tap(GameHarness.FIRE, 80);
        }
        assertNotSame("switched", was, me(match));
        boolean jumped = false;
        for (int i = 0; i < 20 && !jumped; ++i) {
            play(defending);
            GameHarness.keyDown(GameHarness.FIRE);
            // Fire is held for up to 2 s, and released whether or not the jump came.
            jumped = GameHarness.within(2000, () -> me(match).getState() == 16);
            GameHarness.keyUp(GameHarness.FIRE);
        }
        assertTrue("a jump", jumped);
        boolean passed = false;
        for (int i = 0; i < 20 && !passed; ++i) {
            play(() -> match.getPhase() == 3 && me(match).hasBall && !me(match).isInSpecialAction()
                    && !me(match).isBusy() && me(match).getZ() == 0);
            final Player2 passer = me(match);
            tap(GameHarness.FIRE, 80);
            passed = GameHarness.within(2000, () -> match.getPhase() == 6 && !passer.hasBall);
        }
        assertTrue("a pass", passed);

        // Period 3 or later means half time has passed.
        play(() -> match.period >= 3);
        assertEquals("ends switched at half time", -1, match.getTeamDirection(GameScreen2.userTeam));
        // A basket sounds a swish (a dunk a brick: it hits the rim), a miss on the rim a brick.
        int[] shots = played(match);
        // Every basket sounds a swish or a brick, but only misses on the rim add a brick: made 6
        // and missed 4 allow 6 to 10 plays.
        assertTrue(plays[1] + plays[2] >= shots[0]);
        assertTrue(plays[1] + plays[2] <= shots[0] + shots[1]);
    }

    @Test
    public void d_secondHalfWithoutSoundPlaysToTheFinalBuzzer() {
        GameScreen2 match = Basketball.match;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(PAUSE);
        choose(1198, GAME_OPTIONS);
        choose(1009, GAME_OPTIONS);
        assertFalse("sound off", Basketball.soundOn);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(PAUSE);
        // Copied before resuming, so the whole second half, overtimes included, must add no play.
        int[] before = plays.clone();
        choose(1017, -1);
        // The shot clock runs out while a player carries the ball: the violation that sounds the
        // horn (tried again if a shot comes first).
        String violation = Basketball.strings.getString(1244);
        boolean called = false;
        for (int i = 0; i < 20 && !called; ++i) {
            play(() -> match.getPhase() == 3);
            // The phase is checked again inside, since it may change after play returns.
            GameHarness.serially(() -> {
                if (match.getPhase() == 3) {
                    // Clearing the banner makes the check below see a new violation message, not
                    // one left over from earlier.
                    match.setBanner("", 0);
                    // A low shot clock makes it run out while the ball is carried.
                    match.shotClock = 700;
                }
            });
            called = GameHarness.within(1000, () -> violation.equals(MatchRulesTest.banner(match)));
        }
        assertTrue("a shot-clock violation", called);
        play(() -> match.isGameOver());
        assertEquals("no sound with sound off", java.util.Arrays.toString(before), java.util.Arrays.toString(plays));
        // At least 4, because a tie goes on into overtime periods.
        assertTrue(match.period >= 4);
        for (int team = 0; team < 2; ++team) {
            int points = 0;
            for (int row = 0; row < 5; ++row) {
                points += match.getPlayerPoints(team, row);
            }
            assertEquals("the score is the players' baskets", points, match.getTotalScore(team));
        }
        // One finished match across the whole class adds exactly one win or loss.
        assertEquals(1, Basketball.wins + Basketball.losses);
    }

    @Test
    public void e_resultsAndStatisticsShowTheMatchsCountsAndEndGameLeads() {
        GameScreen2 match = Basketball.match;
        int home = match.getHomeTeam(), away = match.getAwayTeam();
        GameHarness.waitForScreen(GAME_OVER);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(PAUSE);
        assertEquals(Basketball.strings.getString(1022), text(1016));

        choose(1018, TEAM_STATS);
        assertEquals("" + match.getTotalScore(home), text(258));
        assertEquals("" + match.getTeamShootingPercent(home), text(259));
        choose(1091, PLAYER_STATS);
        assertPlayerStatsOf(match, home);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(TEAM_STATS);
        // RIGHT moves team stats from the home team to the away team.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("" + match.getTotalScore(away), text(258));
        assertEquals("" + match.getTurnovers(away), text(260));
        choose(1091, PLAYER_STATS);
        assertPlayerStatsOf(match, away);
        // After three RIGHT presses the rows show made three- and two-pointers, as the asserts
        // below check.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        for (int row = 0; row < 5; ++row) {
            Player2 p = match.getPlayer(away, row);
            assertEquals("3 PM", "" + p.getThreePointers(), text(248 + row));
            assertEquals("2 PM", "" + p.getTwoPointers(), text(253 + row));
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(TEAM_STATS);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(PAUSE);

        // Back from the game-over menu shows the Results: the winner's top scorer with his count.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(RESULTS);
        // Ties play on in overtime, so a finished match has a strict winner.
        int winner = match.getTotalScore(away) < match.getTotalScore(home) ? home : away;
        Player2 top = match.getTopScorer(winner);
        String ticker = text(222);
        assertTrue(ticker, ticker.startsWith("The " + match.getTeamName(winner) + " win the game! "
                + top.getFirstName() + " " + top.getLastName() + " made "
                + (top.getTwoPointers() + top.getThreePointers()) + " of "));
        assertTrue(ticker, ticker.contains(" for " + match.getPlayerPoints(winner, top.getCourtSlot()) + " point"));

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(PAUSE);
        choose(1021, SURE);
        choose(1045, END_GAME);
        // Leaving over EndGame clears the match reference.
        assertNull("the match is over", Basketball.match);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(MAIN);
    }

    /** Player stats (15) are headed with the name of the team whose players they list. */
    static void assertPlayerStatsOf(GameScreen2 match, int team) {
        assertEquals(match.getCityName(team) + " " + match.getTeamName(team), text(233));
        for (int row = 0; row < 5; ++row) {
            Player2 p = match.getPlayer(team, row);
            // First initial, a full stop and the last name: "First Last" is shown as "F. Last".
            assertEquals(p.getFirstName().charAt(0) + ". " + p.getLastName(), text(243 + row));
        }
    }

    /** Baskets and misses of both teams so far: {made, missed}. */
    static int[] played(GameScreen2 match) {
        int made = 0, shots = 0;
        for (int team = 0; team < 2; ++team) {
            for (int row = 0; row < 5; ++row) {
                Player2 p = match.getPlayer(team, row);
                made += p.getTwoPointers() + p.getThreePointers();
                shots += p.getTwoPointAttempts() + p.getThreePointAttempts();
            }
        }
        // Made 7 of 12 attempts gives {7, 5}.
        return new int[] { made, shots - made };
    }

    /**
     * Plays as a user: the user's ball carrier runs to the basket, lines up with it and holds
     * fire to shoot; an inbound is passed in with a tap of fire; on defence the selected player
     * runs at the ball and taps fire (switch, grab). The overlays between quarters are continued.
     * It fails if a period does not end within 3 minutes (a tie plays overtimes, up to period 15).
     */
    static void play(BooleanSupplier until) {
        GameScreen2 match = Basketball.match;
        long end = 0;
        // Period -1 matches no real period, so the first pass sets the deadline.
        for (int period = -1; !until.getAsBoolean(); ) {
            // Each new period gets its own 3-minute deadline.
            if (match.period != period) {
                period = match.period;
                end = System.currentTimeMillis() + 180000;
            } else if (System.currentTimeMillis() > end) {
                Player2 holder = match.getBallHolder(), me = me(match);
                fail("the period ends within 3 minutes; the match stands at phase " + match.getPhase() + ", period " + match.period
                        + ", clock " + match.gameClock + ", shot clock " + match.shotClock + ", attack " + GameScreen2.attackTeam
                        + ", user " + GameScreen2.userTeam + ", inbounding " + match.isInbounding(0) + "/"
                        + match.isInbounding(1) + ", ball " + (holder == null ? "free" : holder.getTeamIndex() + "/"
                        + holder.getCourtSlot() + " state " + holder.getState()) + ", user's player " + me.getCourtSlot()
                        + " state " + me.getState() + ", banner " + MatchRulesTest.banner(match));
            }
            int id = GameHarness.screenId();
            // FIRE continues the tip-off and between-quarter overlays.
            if (id == TIP_OFF || id == QUARTER_OVER) {
                GameHarness.press(GameHarness.FIRE);
            }
            // While the match is not running, keys are not sent; the loop waits and looks again.
            if (!GameHarness.matchRunning()) {
                GameHarness.sleep(50);
                continue;
            }
            Player2 me = me(match);
            // The shift divides by 1024 to turn positions into the units used below.
            int x = me.getX() >> 10, y = me.getY() >> 10;
            // The inbounder (slot 1) passes in. Not the receiver: passed back to the inbounder,
            // the ball goes round the two for good, the team still inbounding and the clock stopped.
            if (me.hasBall && me.isInSpecialAction() && me.getCourtSlot() == 1
                    && match.isInbounding(GameScreen2.userTeam)) {
                tap(GameHarness.FIRE, 80);
            } else if (me.hasBall) {
                // Run at the basket, round a defender in the way, and shoot from the top of the key.
                int dy = me.getDirection() * 41 - y;
                // A y unchanged since the last pass counts as blocked.
                boolean stuck = y == lastY;
                lastY = y;
                // The allowed distance widens from 20 to 27 when blocked, so the player shoots
                // sooner instead of pushing into a defender.
                if (Math.abs(dy) > (stuck ? 27 : 20)) {
                    // RIGHT and LEFT move along y, UP and DOWN along x; when blocked the player
                    // sidesteps along x, away from its sign.
                    tap(stuck ? (x > 0 ? GameHarness.UP : GameHarness.DOWN) : dy > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 300);
                } else {
                    // Fire held for 500 ms to shoot.
                    tap(GameHarness.FIRE, 500);
                }
            } else {
                int bx = match.getBallX() >> 10, by = match.getBallY() >> 10;
                // It steps along whichever axis has the larger gap to the ball.
                tap(Math.abs(by - y) > Math.abs(bx - x) ? (by > y ? GameHarness.RIGHT : GameHarness.LEFT)
                        : (bx > x ? GameHarness.DOWN : GameHarness.UP), 200);
                tap(GameHarness.FIRE, 80);
            }
            GameHarness.sleep(50);
        }
    }

    /** The user's selected player (the match hands the selection on between two of them). */
    static Player2 me(GameScreen2 match) {
        // It cycles through the five rows and returns only once a user-controlled player is found.
        for (int row = 0;; row = (row + 1) % 5) {
            if (match.getPlayer(GameScreen2.userTeam, row).userControlled) {
                return match.getPlayer(GameScreen2.userTeam, row);
            }
        }
    }

    /**
     * Static, so it carries over from one play call to the next.
     */
    static int lastY;

    static void tap(int key, long holdMs) {
        GameHarness.keyDown(key);
        GameHarness.sleep(holdMs);
        GameHarness.keyUp(key);
    }
}
