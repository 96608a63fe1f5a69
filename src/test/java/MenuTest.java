/*
 * Drives a first-run game MIDlet through its menus with simulated key presses, then checks the
 * focused screen, the engine's state and the record stores. The class setup starts the MIDlet and
 * passes the splash screens to the language screen. The tests then run in name order, and each
 * relies on the one before it leaving the main menu focused; job17 ends the MIDlet, so it must
 * stay last. The helpers move the focus and select an item, press the right soft key as back, and
 * read record stores back as one byte array, from which the preferences are decoded at offset 2155
 * of savegame.dat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 2-4, 15 and 17 on one first-run MIDlet, in the order of the names; each test ends on the
 * main menu, exit ends the MIDlet. The shop (16) ends it too: MenuShopTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Screen ids that waitForScreen compares against: the main menu, the options screen and the
     * language screen.
     */
    static final int MAIN = 3, OPTIONS = 4, LANGUAGE = 51;

    @BeforeClass
    public static void firstRunToLanguageScreen() throws Exception {
        GameHarness.start();
        GameHarness.waitForScreen(0, 1000);
        // Only the first splash is awaited; the three FIRE presses follow without waits, and the
        // language screen wait below checks that they all landed.
        for (int splash = 0; splash < 3; ++splash) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForScreen(LANGUAGE, 1000);
    }

    /**
     * Every menu screen here is a PlayoffScreen, so the cast throws ClassCastException if another
     * widget type holds the focus.
     */
    static PlayoffScreen screen() {
        return (PlayoffScreen) Widget.getFocused();
    }

    /** Moves the focus down to the item, selects it and waits for the screen it opens. */
    static void choose(int item, int opens) {
        // The loop is capped at 12 down presses so that an unreachable item cannot loop forever;
        // the assert below then fails instead.
        for (int i = 0; i < 12 && screen().getFocusedIndex() != item; ++i) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(item, screen().getFocusedIndex());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(opens, 2000);
    }

    static void back(int opens) {
        // On the main menu this opens the exit screen (33) rather than leaving, as job03 shows.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(opens, 2000);
    }

    /**
     * Reads records 1 to getNumRecords in id order and joins them, so offsets run across record
     * boundaries; openRecordStore with false throws if the store does not exist.
     */
    static byte[] stored(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int id = 1; id <= rs.getNumRecords(); ++id) {
            out.write(rs.getRecord(id));
        }
        rs.closeRecordStore();
        return out.toByteArray();
    }

    /** hasSavedMatch, sound, help hints and game length, as savegame.dat holds them at 2155. */
    static String storedPreferences() throws Exception {
        // Reads from a 17-byte window at 2155. Three booleans of one byte each and a four-byte int
        // use 7 of its bytes, e.g. "false true true 180000" on a first run.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored("savegame.dat"), 2155, 17));
        return in.readBoolean() + " " + in.readBoolean() + " " + in.readBoolean() + " " + in.readInt();
    }

    static String text(int id) {
        return screen().findChild(id).text;
    }

    /**
     * getDeclaredField finds only fields declared on Widget itself, not on its subclasses.
     */
    static int field(Widget w, String name) throws Exception {
        Field f = Widget.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(w);
    }

    @Test
    public void job02LanguageChoiceReloadsTheEngineAndIsSaved() throws Exception {
        // Both strings are loaded straight from the resource files, so the engine's string after
        // the switch can be compared with each one.
        String english = new Widget("/English.rsg", "BballEng").getString(1002);
        String french = new Widget("/French.rsg", "BballEng").getString(1002);
        assertNotEquals(english, french);
        // The first item is focused on entry; one down press reaches 904, and FIRE sets language 1
        // and writes 1 as the first byte of lang.dat.
        assertEquals(901, screen().getFocusedIndex());
        GameHarness.press(GameHarness.DOWN);
        assertEquals(904, screen().getFocusedIndex());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(MAIN, 2000);
        assertEquals(1, Basketball.language);
        assertEquals(1, stored("lang.dat")[0]);
        assertEquals(french, Basketball.strings.getString(1002));
        assertEquals(french, text(1002));

        // From the options: French focused, up to English, left soft key confirms.
        choose(1006, OPTIONS);
        choose(1013, LANGUAGE);
        assertEquals(904, screen().getFocusedIndex());
        // From the options, the left soft key confirms the choice, where the first run used FIRE.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(OPTIONS, 2000);
        assertEquals(0, stored("lang.dat")[0]);
        back(MAIN);
        assertEquals(english, text(1002));
    }

    @Test
    public void job03EveryMainMenuItemOpensItsScreenAndBackReturns() throws Exception {
        // Each pair holds a main menu item id and the screen id that item opens.
        int[][] itemScreen = { { 1002, 10 }, { 1003, 11 }, { 1200, 12 }, { 1004, 25 }, { 1006, OPTIONS },
                { 1012, 17 }, { 1014, 38 }, { 1204, 37 }, { 1007, 33 } };
        for (int[] is : itemScreen) {
            choose(is[0], is[1]);
            back(MAIN);
        }
        // The second back cancels the exit question and returns to the main menu.
        back(33);   // back on the main menu asks to exit
        back(MAIN);
        // A match marked saved but no savegame.dat: play opens team select, and back the menu.
        RecordStore.deleteRecordStore("savegame.dat");
        // With the flag set but no store, play still opens team select (10), just as it does with
        // no saved match.
        Basketball.hasSavedMatch = true;
        choose(1002, 10);
        back(MAIN);
        Basketball.hasSavedMatch = false;
        // Rewrites savegame.dat so that storedPreferences in later tests finds the store.
        Basketball.saveGame();
    }

    @Test
    public void job04OptionsToggleAndAreSaved() throws Exception {
        // First-run values: no saved match, sound on, hints on, game time 180000.
        assertEquals("false true true 180000", storedPreferences());
        choose(1006, OPTIONS);
        // FIRE on the first focused item toggles sound in place, so no choose call is needed.
        GameHarness.press(GameHarness.FIRE);    // sound, focused first
        choose(1010, OPTIONS);
        choose(1011, OPTIONS);
        choose(1011, OPTIONS);
        // Two presses bring the length back to 180000, so it alternates between two values; the
        // third press leaves 300000.
        assertEquals(180000, Basketball.gameTime);
        choose(1011, OPTIONS);
        // Painting refreshes the labels, so the text checks below must come after it.
        GameScreen.instance.paint(Image.createImage(176, 208).getGraphics());   // labels show the states
        assertEquals(Basketball.strings.getString(1163), text(1009));
        assertEquals(Basketball.strings.getString(1169), text(1010));
        assertEquals(Basketball.strings.getString(1165), text(1011));
        choose(1203, 36);   // user profile
        back(OPTIONS);
        choose(1202, 35);   // new rosters
        back(OPTIONS);
        back(MAIN);
        // Returning to the main menu is what writes these values, so the check comes only after
        // back(MAIN).
        assertEquals("false false false 300000", storedPreferences());
    }

    @Test
    public void job15TextScreensShowAndScrollTheirText() throws Exception {
        choose(1012, 17);   // Help1, its button to Help3
        choose(1052, 19);
        assertScrolls(1062);
        back(17);
        back(MAIN);
        choose(1014, 38);   // About, Credits, Legal
        assertEquals(Basketball.strings.getString(1099), text(1099));
        choose(1209, 20);
        assertScrolls(1064);
        back(38);
        choose(1208, 39);
        assertScrolls(1101);
        back(38);
        back(MAIN);
        choose(1006, OPTIONS);  // New rosters: short, stays put
        choose(1202, 35);
        Widget rosters = screen().findChild(1094);
        assertEquals(Basketball.strings.getString(1094), rosters.text);
        GameHarness.press(GameHarness.DOWN);
        // The short text does not scroll; after a down press the offset is still minus half the
        // widget height.
        assertEquals(-rosters.height / 2, field(rosters, "scrollOffset"));
        back(OPTIONS);
        back(MAIN);
    }

    /** The engine's text runs by itself; down moves it on a line, up to its end; up a line back. */
    static void assertScrolls(int id) throws Exception {
        Widget w = screen().findChild(id);
        assertEquals(Basketball.strings.getString(id), w.text);
        // The largest offset, e.g. contentHeight 300 and height 120 give end 180.
        int end = field(w, "contentHeight") - w.height;
        assertTrue("taller than its widget", end > 0);
        int start = field(w, "scrollOffset");
        GameHarness.sleep(400);
        int later = field(w, "scrollOffset");
        assertTrue("runs by itself", later > start);
        GameHarness.press(GameHarness.DOWN);
        // One down press advances the offset by at least one 9-pixel line beyond the automatic
        // scroll.
        assertTrue(field(w, "scrollOffset") >= later + 9);
        // 40 presses are more than enough to reach the end, and the offset is clamped there.
        for (int i = 0; i < 40; ++i) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(end, field(w, "scrollOffset"));
        GameHarness.press(GameHarness.UP);
        // From the end, up moves back exactly one line.
        assertEquals(end - 9, field(w, "scrollOffset"));
    }

    @Test
    public void job17ExitSavesAndEndsTheMidlet() throws Exception {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Basketball);
        // With both stores deleted, the checks after exit prove that exit wrote them.
        RecordStore.deleteRecordStore("lang.dat");      // exit must write both anew
        RecordStore.deleteRecordStore("savegame.dat");
        back(33);
        // On the exit screen the left soft key confirms; the MIDlet is then gone and
        // Basketball.screen is null.
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(0, stored("lang.dat")[0]);
        assertEquals("false false false 300000", storedPreferences());
        assertNull(Basketball.screen);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Basketball);
    }
}
