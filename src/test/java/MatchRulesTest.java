import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the match rests on, on a match set up as a user starts it and left on its tip-off
 * overlay (41), so nothing runs but what a test calls: shots score 2 or 3 by where they are
 * taken from and pass the ball to the other team, the shot clock, 10-second, backcourt and
 * out-of-bounds calls, a steal and a loose ball, the quarters and the end, the choice of top
 * scorer and defender, and the camera.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest {

    static GameScreen2 match;
    static int home, away;
    static final int[] plays = new int[4];

    @BeforeClass
    public static void setUpAMatch() throws Exception {
        GameHarness.start();
        GameHarness.waitForScreen(0, 1000);
        for (int splash = 0; splash < 3; ++splash) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForScreen(51, 1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(3, 2000);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(11);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(17);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(41);
        match = Basketball.match;
        home = match.getHomeTeam();
        away = match.getAwayTeam();
        for (int i = 0; i < 4; ++i) {
            final int sound = i;
            GameScreen2.sounds[i] = new Sound(new byte[0], Sound.FORMAT_WAV) {
                public void play(int loops) {
                    ++plays[sound];
                }
            };
        }
    }

    /** Runs the match's steps, 50 s at most, until the inbound (phase 5) is over. */
    static void assertInbounded() {
        for (int i = 0; i < 400 && match.getPhase() == 5; ++i) {
            match.updatePlayers(125);
            match.checkStolenBall();
            match.updatePhysics(125);
            match.updateAnimTick(125);
        }
        assertNotEquals("the ball is inbounded", 5, match.getPhase());
    }

    /** Puts the ball in the hands of the player at (x, y) in units; the match follows him. */
    static Player2 holder(int team, int row, int x, int y) {
        Player2 p = match.getPlayer(team, row);
        p.setPosition(x << 10, y << 10, 0);
        p.setHasBall(true);
        match.setBallHolder(p);
        match.setBallPos(x << 10, y << 10, 0);
        match.setTeamPlay(team, 0);
        // Twice: the first step turns the play to his team's end, the second sees his half.
        for (int i = 0; i < 2; ++i) {
            GameScreen2.inBackcourt = true;
            match.updatePhysics(10);
        }
        assertEquals(team, GameScreen2.attackTeam);
        return p;
    }

    /** The banner text that the match shows. */
    static String banner(GameScreen2 match) {
        try {
            Field f = GameScreen2.class.getDeclaredField("bannerText");
            f.setAccessible(true);
            return (String) f.get(match);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Shoots from (x, y) as the match does (the player jumps and lets go on his animation's
     * frame), makes or misses the shot and lets the ball fly to the rim: a basket drops through.
     */
    static int shoot(int team, int row, int x, int y, boolean in) {
        Player2 p = holder(team, row, x, y);
        p.startShot();
        for (int i = 0; i < 40 && match.getPhase() == 3; ++i) {
            p.update(125);
            p.advance(125);
            match.stepBall(125);
        }
        match.setShotGoesIn(in);
        for (int i = 0; i < 100 && match.getPhase() == 2; ++i) {
            match.stepBall(125);
        }
        assertEquals(in ? "the ball drops through the rim" : "a rebound", in ? 4 : 1, match.getPhase());
        for (int i = 0; i < 18; ++i) {
            match.updateAnimTick(125);
        }
        return match.getShotPoints();
    }

    @Test
    public void a_shotsCountTwoOrThreeByDistanceAndTheOtherTeamInboundsAfterABasket() throws Exception {
        int[][] spots = { { 0, 30, 2 }, { 10, 30, 2 }, { 0, 12, 3 }, { 20, 38, 3 }, { -6, 14, 3 }, { 5, 37, 2 } };
        Player2 shooter = match.getPlayer(home, 2);
        // Close in, a good dunker dunks by chance (his dunk rings the rim, a brick, not a swish):
        // this one lays up.
        set(shooter, "dunkSkill", 0);
        // A miss rings the rim and scores nothing.
        int bricks = plays[2];
        shoot(home, 2, 0, 30, false);
        assertEquals("a brick", bricks + 1, plays[2]);
        int total = 0, sounds = plays[1];
        for (int[] spot : spots) {
            int made = shooter.getTwoPointers() * 2 + shooter.getThreePointers() * 3;
            int attempts = shooter.getTwoPointAttempts() + shooter.getThreePointAttempts();
            assertEquals("points from " + spot[0] + "," + spot[1], spot[2], shoot(home, 2, spot[0], spot[1], true));
            total += spot[2];
            assertEquals(total, match.getTotalScore(home));
            assertEquals(made + spot[2], match.getPlayerPoints(home, 2));
            assertEquals(attempts + 1, shooter.getTwoPointAttempts() + shooter.getThreePointAttempts());
            assertEquals("a swish", ++sounds, plays[1]);
            // The other team takes the ball out under the basket that was scored on.
            assertEquals(away, GameScreen2.attackTeam);
            assertEquals(5, match.getPhase());
            assertTrue(match.isInbounding(away));
            assertEquals(41984 * match.getTeamDirection(home), match.getBallY());
        }
        assertEquals(0, match.getTotalScore(away));
        assertEquals(total, match.getQuarterScore(home, 1));
        // The home crowd cheers an away inbound after a long shot.
        int cheers = plays[3];
        match.setHighlightShot(true);
        match.checkCrowdCheer();
        assertEquals(cheers + 1, plays[3]);

        // An inbounding team may stand 28 units wide, beside the court: a shot from there is
        // decided like any other.
        Player2 wide = match.getPlayer(home, 2);
        match.setTeamPlay(home, 11);
        wide.setPosition(26 << 10, 30 << 10, 0);
        wide.clampPosition();
        assertEquals(26 << 10, wide.getX());
        wide.decideShot();
    }

    @Test
    public void b_theShotClockTenSecondsBackcourtAStealAndOutOfBoundsGiveTheBallAway() throws Exception {
        int horns = plays[0];
        holder(home, 0, 0, 10);
        match.shotClock = 800;
        match.tickClocks(100);
        assertEquals("the horn", horns + 1, plays[0]);
        assertEquals(Basketball.strings.getString(1244), banner(match));
        assertEquals(away, GameScreen2.attackTeam);
        assertEquals(24200, match.shotClock);
        assertTrue("a sideline inbound", match.isInbounding(away));

        holder(away, 0, 0, 10);
        assertTrue("in the backcourt", GameScreen2.inBackcourt);
        match.possessionClock = 50;
        match.tickClocks(100);
        assertEquals(Basketball.strings.getString(1243), banner(match));
        assertEquals(home, GameScreen2.attackTeam);

        holder(home, 1, 3, 5);
        assertFalse("over half court", GameScreen2.inBackcourt);
        match.getPlayer(home, 1).setPosition(3 << 10, -5 << 10, 0);
        match.stepBall(10);
        match.updatePhysics(10);
        assertEquals(Basketball.strings.getString(1242), banner(match));
        assertEquals(away, GameScreen2.attackTeam);

        // A steal: the defender takes the ball, which counts a turnover, not a point.
        Player2 carrier = holder(home, 0, 0, 10), thief = match.getPlayer(away, 0);
        assertSame(carrier, thief.getMarkedPlayer());
        thief.setPosition(0, 12 << 10, 0);
        set(thief, "height", 10);
        set(thief, "jump", 10);
        set(carrier, "height", 0);
        int[] score = { match.getTotalScore(home), match.getTotalScore(away) };
        int lost = match.getTurnovers(home), steals = thief.getSteals();
        assertTrue(thief.trySteal());
        match.checkStolenBall();
        assertSame(thief, match.getBallHolder());
        assertEquals(away, GameScreen2.attackTeam);
        assertEquals(steals + 1, thief.getSteals());
        assertEquals(lost + 1, match.getTurnovers(home));
        assertEquals(score[0], match.getTotalScore(home));
        assertEquals(score[1], match.getTotalScore(away));

        // Of the players going for a loose ball, one with no steal rating never gets it.
        Player2[] near = { match.getPlayer(home, 0), match.getPlayer(home, 1), match.getPlayer(home, 2) };
        int[] roles = new int[3];
        for (int i = 0; i < 3; ++i) {
            roles[i] = near[i].getStealRating();
            set(near[i], "role", i == 1 ? 5 : 0);
        }
        for (int tries = 0; tries < 20; ++tries) {
            for (int row = 0; row < 5; ++row) {
                match.getPlayer(home, row).setMotion(row < 3 ? 7 : 0);
                match.getPlayer(away, row).setMotion(0);
            }
            for (int i = 0; i < 3; ++i) {
                near[i].setPosition(i << 10, 10 << 10, 0);
            }
            match.setBallHolder(null);
            match.setPhase(1);
            match.setBallPos(1 << 10, 10 << 10, 0);
            match.resolveLooseBall();
            assertSame(near[1], match.getBallHolder());
        }
        for (int i = 0; i < 3; ++i) {
            set(near[i], "role", roles[i]);
        }

        // Out of bounds: the team that touched it last loses it; the ball comes in where it left.
        holder(away, 3, 20, -30);
        match.setBallHolder(null);
        match.setPhase(0);
        match.setBallVel(0, 0, 0);
        match.setBallPos(26 << 10, -30 << 10, 0);
        match.updatePhysics(10);
        assertEquals(Basketball.strings.getString(1240), banner(match));
        assertEquals(home, GameScreen2.attackTeam);
        assertEquals(26 << 10, match.getBallX());
        assertTrue(match.isInbounding(home));

        // The away team inbounded under the basket (play 11) and lost the ball before that play
        // ran out; a call at the sideline gives the ball back to it there, and it is inbounded.
        match.setTeamPlay(away, 11);
        holder(home, 1, 3, 5);
        match.getPlayer(home, 1).setPosition(3 << 10, -5 << 10, 0);
        match.stepBall(10);
        match.updatePhysics(10);
        assertEquals(Basketball.strings.getString(1242), banner(match));
        assertInbounded();

        // A quarter ends with the ball out of court at one end; the next starts with an inbound
        // from behind the other baseline: the inbounder goes to the ball, and a 5-second call
        // there gives the other team the ball at that baseline.
        match.startQuarter();
        int team = GameScreen2.attackTeam, end = Integer.signum(match.getBallY());
        match.setBallPos(0, 0, 0);
        match.stepBall(10);
        match.setBallPos(0, -end * 49 << 10, 0);
        match.stepBall(10);
        match.startQuarter();
        Player2 inbounder = match.getPlayer(team, 1);
        int far = Math.abs(match.getBallY() - inbounder.getY());
        for (int i = 0; i < 8; ++i) {
            match.updatePlayers(125);
        }
        assertTrue("the inbounder goes to the ball", Math.abs(match.getBallY() - inbounder.getY()) < far);
        inbounder.setPosition(8 << 10, end * 50 << 10, 0);
        inbounder.setHasBall(true);
        match.setBallHolder(inbounder);
        match.updatePhysics(10);
        match.inboundClock = 50;
        match.tickClocks(100);
        assertEquals(Basketball.strings.getString(1241), banner(match));
        assertEquals(1 - team, GameScreen2.attackTeam);
        assertEquals("under the basket of the call", end * 41984, match.getBallY());
        assertInbounded();
    }

    @Test
    public void c_quartersHalfTimeAndTheEnd() {
        holder(home, 0, 0, 10);
        int wins = Basketball.wins + Basketball.losses;
        match.gameClock = 800;
        assertFalse(match.tickClocks(100));
        assertEquals(2, match.period);
        int second = GameScreen2.attackTeam;
        assertEquals(Basketball.gameTime, match.gameClock);
        assertEquals(1, match.getTeamDirection(home));

        holder(away, 0, 0, 10);
        match.gameClock = 800;
        match.tickClocks(100);
        assertEquals("half time", 3, match.period);
        assertEquals("ends switched", -1, match.getTeamDirection(home));
        assertEquals("the other team starts the third quarter", 1 - second, GameScreen2.attackTeam);

        holder(home, 0, 0, -10);
        match.gameClock = 800;
        match.tickClocks(100);
        holder(home, 0, 0, -10);
        match.gameClock = 800;
        assertTrue("the final buzzer", match.tickClocks(100));
        assertTrue(match.isGameOver());
        assertEquals(4, match.period);
        assertEquals("a win or a loss", wins + 1, Basketball.wins + Basketball.losses);
        assertTrue("home won", Basketball.wins > 0);
    }

    @Test
    public void d_topScorerAndTopDefender() throws Exception {
        // Made twos, made threes, blocks, steals.
        int[][] counts = { { 0, 0, 1, 2 }, { 2, 1, 0, 0 }, { 3, 1, 3, 0 }, { 0, 3, 1, 3 }, { 0, 0, 0, 0 } };
        for (int row = 0; row < 5; ++row) {
            Player2 p = match.getPlayer(away, row);
            set(p, "twoPointMade", counts[row][0]);
            set(p, "threePointMade", counts[row][1]);
            set(p, "blocks", counts[row][2]);
            set(p, "steals", counts[row][3]);
        }
        // 9 points each for rows 2 and 3: the first of them; 4 blocks and steals for row 3.
        assertSame(match.getPlayer(away, 2), match.getTopScorer(away));
        assertSame(match.getPlayer(away, 3), match.getTopDefender(away));
        set(match.getPlayer(away, 3), "threePointMade", 4);
        assertSame(match.getPlayer(away, 3), match.getTopScorer(away));
        for (int row = 0; row < 5; ++row) {
            for (String counter : new String[] { "twoPointMade", "threePointMade", "blocks", "steals" }) {
                set(match.getPlayer(away, row), counter, 0);
            }
        }
        assertSame("nobody scored: the first", match.getPlayer(away, 0), match.getTopScorer(away));
        assertSame(match.getPlayer(away, 0), match.getTopDefender(away));
    }

    @Test
    public void e_theCameraScrollsUpAndDownWithTheBall() throws Exception {
        Field camY = GameScreen2.class.getDeclaredField("camY");
        camY.setAccessible(true);
        int[] seen = new int[2];
        for (int side = 0; side < 2; ++side) {
            match.setPhase(4);
            match.setBallPos(side * 40 - 20 << 10, 0, 0);
            match.stepBall(10);
            for (int i = 0; i < 40; ++i) {
                match.updateCamera(10);
            }
            seen[side] = camY.getInt(match);
        }
        assertEquals("[-37, -20]", Arrays.toString(seen));
    }

    static void set(Player2 p, String counter, int value) throws Exception {
        Field f = Player2.class.getDeclaredField(counter);
        f.setAccessible(true);
        f.setByte(p, (byte) value);
    }
}
