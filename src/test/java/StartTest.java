import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1, first run: on an empty store startApp loads the English strings and shows Splash1,
 * Splash2 and Splash3 (each moves on after 4 s or on select), then the language screen
 * LangConfirm (51). StartLaterRunTest covers a store that already holds a language.
 */
public class StartTest {

    @Test
    public void firstRunShowsTheSplashesAndThenTheLanguageScreen() throws Exception {
        // Nothing is stored first, so the store is empty.
        GameHarness.start();
        assertNotNull("strings loaded", Basketball.strings.getString(1087));
        assertEquals("English on a first run", 0, Basketball.language);

        // Splash1 comes up at once; fire skips it long before its 4 s are over.
        GameHarness.waitForScreen(0, 1000);
        GameHarness.press(GameHarness.FIRE);
        // The 500 ms limit, well under 4 s, shows the key moved on, not the timer.
        GameHarness.waitForScreen(1, 500);

        // Splash2 moves on by itself after 4 s, not before.
        long shown = System.currentTimeMillis();
        GameHarness.sleep(3000);
        assertEquals("Splash2 still up after 3 s", 1, GameHarness.screenId());
        GameHarness.waitForScreen(2, 3000);
        // (a 100 ms margin for the polling)
        assertTrue("Splash2 stayed 4 s", System.currentTimeMillis() - shown >= 3900);

        // Select skips Splash3 too, and a first run goes on to the language screen.
        GameHarness.press(GameHarness.FIRE);
        // The next screen is 51, not the main menu (3), because no lang.dat was stored.
        GameHarness.waitForScreen(51, 500);
    }
}
