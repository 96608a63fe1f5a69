import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 16: the shop item of ShopTHQ (37) hands the MIDlet's ShopURL property, read from the JAD
 * that the build writes (GameHarness.JAD), to platformRequest. The game leaves as it does so,
 * hence a class (and MIDlet) of its own.
 */
public class MenuShopTest {

    @Test
    public void shopItemRequestsTheShopUrl() throws Exception {
        // With lang.dat stored beforehand, three FIREs lead from screen 0 to the main menu.
        GameHarness.store("lang.dat", new byte[] { 0 });
        GameHarness.start();
        GameHarness.waitForScreen(0, 1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(MenuTest.MAIN, 1000);
        MenuTest.choose(1204, 37);
        assertEquals(1204, MenuTest.screen().getFocusedIndex());
        // Focusing the shop item alone sends no request.
        assertTrue(GameHarness.platformRequests.isEmpty());
        GameHarness.press(GameHarness.FIRE);
        String url = System.getProperty("shop.url");
        assertTrue(url.startsWith("http://localhost"));
        // Exactly one request, carrying the shop.url value.
        assertEquals(Arrays.asList(url), GameHarness.platformRequests);
    }
}
