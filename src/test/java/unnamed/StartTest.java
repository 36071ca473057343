/*
 * Starts the emulated phone once and walks from the loading and intro screens through the entries
 * of the first list, the two link confirmations and exit, in name order since each test picks up
 * the screen the last one left. Texts that the emulator shows through its message listeners are
 * collected, which is how test c sees which links were opened. The last test runs after exit and
 * calls only Renderer's static text helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The start and the home menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Every message text, one per line, in arrival order; only test c reads it.
     */
    private static final StringBuffer messages = new StringBuffer();

    @BeforeClass
    public static void start() {
        // Added before Phone.start so nothing shown during start-up is missed.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.append(text).append('\n');
            }
        });
        Phone.start();
    }

    @Test
    public void a_startLoadsThenShowsIntroThenHome() {
        // Images are loaded and the intro label is set before any key is pressed.
        assertNotNull(Renderer.images[2]);
        assertEquals("Intro", Renderer.decodeText(ListScreen.labelGlyphs));
        Phone.key(Phone.FIRE);
        Phone.waitScreen(22);
        assertEquals(9, ListScreen.itemIds.length);
        assertEquals(204, ListScreen.itemIds[6]);
    }

    @Test
    public void b_homeEntriesOpenAndClose() {
        // Each row is an item id to pick, the screen it must open and the key that closes it
        // again, after which screen 22 must return; item 209 opens screen 0 and is closed with
        // FIRE.
        int[][] entries = { { 208, 4, Phone.RIGHT_SOFT }, { 203, 45, Phone.RIGHT_SOFT }, { 209, 0, Phone.FIRE },
                { 202, 21, Phone.FIRE }, { 210, 21, Phone.FIRE } };
        for (int i = 0; i < entries.length; i++) {
            Phone.pick(entries[i][0]);
            Phone.waitScreen(entries[i][1]);
            // Text 144 filled with appVersion must contain 1.0.0 past its first character.
            if (entries[i][0] == 202) {
                assertTrue(Renderer.decodeText(Renderer.getTextFormatted((short) 144,
                        new Object[] { GameMidlet.appVersion })).indexOf("1.0.0") > 0);
            }
            Phone.key(entries[i][2]);
            Phone.waitScreen(22);
        }
        Phone.pick(200);
        Phone.waitScreen(37);
        assertEquals(4, ListScreen.itemIds.length);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(22);
    }

    @Test
    public void c_moreGamesAndBuyConfirmThenOpenTheirLinks() {
        Phone.pick(205);
        Phone.waitScreen(43);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(22);
        Phone.pick(204);
        Phone.waitScreen(44);
        // The first buy confirmation is cancelled with RIGHT_SOFT and the second accepted with
        // FIRE, so the buy link must appear exactly once.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(22);
        Phone.pick(204);
        Phone.waitScreen(44);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(22);
        // Gives the emulator time to report the links that were opened.
        Phone.sleep(300);
        String seen = messages.toString();
        assertTrue(seen, seen.indexOf("http://localhost/games") >= 0);
        // Equal first and last positions allow at most one copy; the next line requires one.
        assertEquals(seen.indexOf("http://localhost/buy"), seen.lastIndexOf("http://localhost/buy"));
        assertTrue(seen.indexOf("http://localhost/buy") >= 0);
    }

    @Test
    public void d_exitEndsTheMidlet() {
        Phone.pick(211);
        Phone.sleep(300);
        // State -1 and a null sound show that exit shut the game down.
        assertEquals(-1, MainCanvas.state);
        assertEquals(null, MainCanvas.sound);
    }

    @Test
    public void e_textsWrapAtSpacesAndTakeTheirArguments() {
        // At width 4, aaa bbb cc wraps at its spaces into three lines; abcdefghij has no space and
        // is cut into 4, 4 and 2 characters; an empty text has no lines.
        assertEquals(3, Renderer.countLines(Renderer.encodeText("aaa bbb cc"), 4));
        assertEquals(3, Renderer.countLines(Renderer.encodeText("abcdefghij"), 4));
        assertEquals(0, Renderer.countLines(new short[0], 4));
        // The Short 104 comes out as words and the Integer 2 as digits.
        assertEquals("Lock picks +2", Renderer.decodeText(Renderer.getTextFormatted((short) 82,
                new Object[] { new Short((short) 104), new Integer(2) })));
        assertEquals("Time 1:", Renderer.decodeText(Renderer.getTextFormatted((short) 156,
                new Object[] { new Integer(1) })));
        assertEquals("Crew, version x. A game of plans, tools and nerve.", Renderer.decodeText(
                Renderer.getTextFormatted((short) 144, new Object[] { "x" })));
        // Options are counted from 1 in a list where each entry ends with a semicolon.
        assertEquals("false", Renderer.getOption("true;false;", 2));
        assertEquals("true", Renderer.getOption("true;false;", 1));
    }
}
