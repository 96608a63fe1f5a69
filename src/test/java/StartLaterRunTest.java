import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Job 1, a later run: the store already holds a language (here German, the byte that
 * Basketball.saveLanguage writes into lang.dat), so startApp loads that language's strings and
 * the splashes lead to the main menu (Main, 3). Its own class, so that it gets its own JVM and
 * MIDlet (see GameHarness).
 */
public class StartLaterRunTest {

    @Test
    public void laterRunLoadsTheSavedLanguageAndReachesTheMainMenu() throws Exception {
        // The language is stored before start, so startApp finds it.
        GameHarness.store("lang.dat", new byte[] { 2 });
        GameHarness.start();
        assertEquals("saved language", 2, Basketball.language);
        // String 1002 is read straight from the English file, so it differs only if another
        // language's strings were loaded.
        assertNotEquals("German strings, not English", new Widget("/English.rsg", "BballEng").getString(1002),
                Basketball.strings.getString(1002));

        GameHarness.waitForScreen(0, 1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(1, 500);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(2, 500);
        // Splash3 moves on by itself after its 4 s.
        GameHarness.waitForScreen(3, 6000);
    }
}
