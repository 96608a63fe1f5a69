/*
 * Tests how Widget moves the focus and lays text out in lines, against layouts from
 * /Basketball.rsg. startToMainMenu starts the MIDlet once, so strings and fonts are loaded before
 * any test runs. screen builds a layout as a visible, parentless widget. lines builds a text
 * widget under a Help3 screen and cuts the text at the start and end indices held in its
 * lineBounds. width measures a string in the 0xFFFFFF font, so a widget can be made exactly as
 * wide as a chosen string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** How Widget moves the focus over a screen's items and lays a text out in lines. */
public class WidgetTest {

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        // Byte 0 stores English as an earlier run's choice, so after the splashes the game goes to
        // the main menu (3) and not the language screen.
        GameHarness.store("lang.dat", new byte[] { 0 });
        GameHarness.start();
        GameHarness.waitForScreen(0, 1000);
        for (int splash = 0; splash < 3; ++splash) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForScreen(3, 1000);
    }

    static Widget screen(String layout) {
        Widget w = new Widget(null, "/Basketball.rsg", layout, false);
        w.visible = true;
        return w;
    }

    @Test
    public void focusMovesUpAndDownWrapsAndSkipsDisabledItems() {
        Widget menu = screen("Main");
        int[] items = { 1002, 1003, 1200, 1004, 1006, 1012, 1014, 1204, 1007 };
        menu.moveFocus(0, 1);   // nothing focused: the first item that can be, not the title
        assertEquals(items[0], menu.getFocusedIndex());
        for (int i = 1; i < items.length; ++i) {
            menu.moveFocus(0, 1);
            assertEquals(items[i], menu.getFocusedIndex());
        }
        menu.moveFocus(0, 1);
        assertEquals("wraps to the top", items[0], menu.getFocusedIndex());
        menu.moveFocus(0, -1);
        assertEquals("wraps to the bottom", items[8], menu.getFocusedIndex());

        // The keys of a vertical screen: down / 8 and up / 2.
        menu.handleEvent(Widget.KEYDOWN, Canvas.DOWN, 0);
        // The focus is on the last item, so down wraps round to the first.
        assertEquals(items[0], menu.getFocusedIndex());
        menu.handleEvent(Widget.KEYDOWN, 0, Canvas.KEY_NUM8);
        assertEquals(items[1], menu.getFocusedIndex());
        menu.handleEvent(Widget.KEYDOWN, 0, Canvas.KEY_NUM2);
        assertEquals(items[0], menu.getFocusedIndex());

        // A disabled or hidden item is passed over.
        menu.findChild(items[1]).handleEvent(Widget.DISABLE, 1, 0);
        // From items[0], down passes over the disabled items[1] and the hidden items[2] and lands
        // on items[3]; up goes back over both to items[0].
        menu.findChild(items[2]).flags |= Widget.HIDDEN;
        menu.moveFocus(0, 1);
        assertEquals(items[3], menu.getFocusedIndex());
        menu.moveFocus(0, -1);
        assertEquals(items[0], menu.getFocusedIndex());
        menu.destroy();

        // On the language screen up and down also step the language round 0..4.
        Widget languages = screen("LangConfirm");
        languages.moveFocus(0, 1);
        // The language is 0 (English) here, so up steps it back round to 4.
        languages.handleEvent(Widget.KEYDOWN, Canvas.UP, 0);
        assertEquals(4, Basketball.language);
        assertEquals(902, languages.getFocusedIndex());
        // Down wraps the language from 4 back round to 0.
        languages.handleEvent(Widget.KEYDOWN, Canvas.DOWN, 0);
        assertEquals(0, Basketball.language);
        languages.destroy();
    }

    /** The lines of a text laid out in a widget of this width (multiline) or height (one line). */
    static String[] lines(String text, int flags, int width, int height) throws Exception {
        Widget parent = screen("Help3");
        Widget w = new Widget(parent, 1, 0, 0, width, height, flags, 0xFFFFFF, Widget.TRANSPARENCY, text);
        // lineBounds holds two ints per laid-out line, a start and an end index into the text.
        Field f = Widget.class.getDeclaredField("lineBounds");
        f.setAccessible(true);
        int[] bounds = (int[]) f.get(w);
        String[] lines = new String[w.lineCount];
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = text.substring(bounds[2 * i], bounds[2 * i + 1]);
        }
        parent.destroy();
        return lines;
    }

    static int width(String s) {
        return Widget.getFont(0xFFFFFF, false).stringWidth(s, -1);
    }

    @Test
    public void textBreaksAfterSpacesAndAtLineBreaks() throws Exception {
        int m = Widget.MULTILINE;
        // The widget is exactly as wide as "AAA BBB", so the first two words fit on one line and
        // "CCC" goes to the next.
        assertArrayEquals(new String[] { "AAA BBB", "CCC" }, lines("AAA BBB CCC", m, width("AAA BBB"), 90));
        assertArrayEquals("a word that runs over goes to the next line",
                new String[] { "AAA ", "BBBB CC" }, lines("AAA BBBB CC", m, width("AAA BBB"), 90));
        assertArrayEquals("a word wider than the line is cut",
                new String[] { "AAA", "AAA" }, lines("AAAAAA", m, width("AAA"), 90));
        assertArrayEquals("one line break each, two give an empty line",
                new String[] { "AB", "", "CD", "EF" }, lines("AB\n\nCD\r\nEF", m, 160, 90));
        // The widget is one pixel narrower than "AAA BBB", so only "AAA " fits, and without
        // MULTILINE the rest of the text is not laid out.
        assertArrayEquals("one line without MULTILINE", new String[] { "AAA " },
                lines("AAA BBB CCC", 0, width("AAA BBB") - 1, 9));
    }
}
