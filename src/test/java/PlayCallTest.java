import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: in a match, # opens the play list that fits the moment, SelPlayOverlay (48) while the
 * user's team has the ball and SelDfndOverlay (49) while it defends; the play chosen there is the
 * one the team runs, and the match goes on when the list closes.
 */
public class PlayCallTest {

    /**
     * The MIDP key code of '#'.
     */
    static final int POUND = 35;

    @Test
    public void poundOpensThePlayListOfTheMomentAndAChosenPlayIsRun() throws Exception {
        // A quick-play match on its tip-off overlay, as MatchRulesTest sets it up; select starts it.
        MatchRulesTest.setUpAMatch();
        GameHarness.press(GameHarness.FIRE);
        final GameScreen2 match = Basketball.match;

        // Each list once: the user only passes the ball in where his team inbounds it, so the ball
        // changes hands by the game's own rules (a shot, a steal, the shot clock). Keys and looks
        // go on the event thread, so the match does not move on between them.
        final boolean[] called = new boolean[2];
        // 90 s for the ball to change hands both ways.
        long end = System.currentTimeMillis() + 90000;
        while (!(called[0] && called[1]) && System.currentTimeMillis() < end) {
            GameHarness.waitForMatch();
            GameHarness.serially(() -> {
                // called[0] stands for the attack's list, called[1] for the defence's.
                boolean attack = GameScreen2.userTeam == GameScreen2.attackTeam;
                // The ball in a player's hands, not the jump ball of a quarter's first seconds,
                // when the match takes no keys.
                if (called[attack ? 0 : 1] || !GameHarness.matchRunning() || match.getPhase() != 3) {
                    return;
                }
                int before = match.getSelectedPlay();
                GameHarness.press(POUND);
                assertEquals(attack ? 48 : 49, GameHarness.screenId());
                // List items are numbered from 242 for play 0, and the list opens on the play now
                // selected: play 2 is item 244.
                assertEquals(before + 242, Basketball.screen.getFocusedIndex());
                GameHarness.press(GameHarness.DOWN);
                int play = Basketball.screen.getFocusedIndex() - 242;
                // Down must land on another play, or the check after fire would pass with no
                // choice made.
                assertNotEquals(before, play);
                GameHarness.press(GameHarness.FIRE);
                assertEquals(play, match.getSelectedPlay());
                assertSame("the list is closed", match, Widget.getFocused());
                called[attack ? 0 : 1] = true;
            });
            if (match.getPhase() == 5) {
                GameHarness.press(GameHarness.FIRE);
            }
            GameHarness.sleep(100);
        }
        assertTrue("the attack's list", called[0]);
        assertTrue("the defence's list", called[1]);
        // The match goes on: the clock runs (taps of fire pass the ball in where the user's team
        // inbounds it after a stoppage, which stops the clock).
        final int clock = match.gameClock;
        GameHarness.waitFor("the clock to run on", () -> {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.sleep(100);
            // The clock counts down, so a drop of more than 500 shows it ran on.
            return match.gameClock < clock - 500;
        }, 10000);
    }
}
