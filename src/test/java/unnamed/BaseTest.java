/*
 * Plays one shared game through the base screen, and each test starts from whatever state the test
 * before it left. JUnit runs the methods in ascending name order, so the letter prefixes set the
 * sequence; running one test alone or renaming one breaks the tests after it. Each step presses
 * keys through Phone, polls MainCanvas.state and ListScreen.screenType, and then asserts on static
 * fields of MainCanvas, Game, Unit and ListScreen. Funds carry over between tests: 4000 becomes
 * 3000 after the debt is paid and 2200 after the intel, and some tests overwrite funds or slots
 * directly to force a refusal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game and the base, on level 7 of a normal game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseTest {
    /**
     * Runs once for the whole class, so every test shares one emulator session, and static game
     * state is never reset between tests.
     */
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.newGame(196);
    }

    @Test
    public void a_newGameOpensTheFirstLevel() {
        assertEquals(1, MainCanvas.gameMode);
        assertEquals(7, MainCanvas.currentLevel);
        // Test d starts from these figures: paying the debt takes 1000 from funds and leaves the
        // reserve at 0.
        assertEquals(4000, MainCanvas.funds);
        assertEquals(1000, Game.reserve);
    }

    @Test
    public void b_cursorVisitsEverySpotSkippingAbsentMembers() {
        // Indexed by base spot, 0 to 8, the same numbering that Phone.moveTo uses.
        boolean[] seen = new boolean[9];
        int[] moves = { Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.RIGHT,
                Phone.RIGHT };
        for (int i = 0; i < moves.length; i++) {
            Phone.key(moves[i]);
            seen[MainCanvas.cursor] = true;
        }
        // level 7 has members 1 and 2 only: right of member 2 is the door
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3] && seen[4] && seen[7] && seen[8]);
        // Spots 5 and 6 belong to the members who are absent on this level (moveTo reaches them by
        // DOWN and then three or four RIGHT), so the cursor has to jump over them.
        assertFalse(seen[5] || seen[6]);
        assertEquals(7, MainCanvas.cursor);
    }

    @Test
    public void c_hintShowsOnTheRightSoftKey() {
        // The right soft key toggles the popup: the first press opens it and the second press
        // closes it.
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(MainCanvas.popupVisible);
        assertEquals(Renderer.getString((short) 271), Renderer.decodeText(MainCanvas.popupText));
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(MainCanvas.popupVisible);
    }

    @Test
    public void d_officePaysTheDebtAndRefusesWhenShort() {
        Phone.moveTo(0);
        // With only 500 in funds, choosing entry 218 and confirming on screen 28 brings up text
        // 181 instead of paying. FIRE dismisses the text and returns to the base.
        MainCanvas.funds = 500;
        Phone.key(Phone.FIRE);
        Phone.waitScreen(6);
        Phone.pick(218);
        Phone.waitScreen(28);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(0);
        Phone.shows(181);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        // Funds are restored so that the second attempt succeeds. The FIRE that follows reopens
        // the office menu, because the cursor is still on spot 0.
        MainCanvas.funds = 4000;
        Phone.key(Phone.FIRE);
        Phone.pick(218);
        Phone.waitScreen(28);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        // 4000 minus the 1000 debt.
        assertEquals(3000, MainCanvas.funds);
        assertEquals(0, Game.reserve);
    }

    @Test
    public void e_officeSellsIntelAndThePlans() {
        // Entry 219 goes through screen 25 to list 20. The list is rebuilt after each purchase, so
        // the test waits for screen 20 again.
        Phone.key(Phone.FIRE);
        Phone.pick(219);
        Phone.waitScreen(25);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(20);
        // locks 3 x $100, guards 2 x $100, the plans $500
        assertEquals(3, ListScreen.itemIds.length);
        // Entry 229 costs 300 (2700 left) and sets Game.upgradeCosts[1] to 0.
        Phone.pick(229);
        Phone.waitScreen(26);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(20);
        assertEquals(2700, MainCanvas.funds);
        assertEquals(0, Game.upgradeCosts[1]);
        // Entry 234 costs 500 (2200 left). It leads to screen 34 instead of back to list 20.
        Phone.pick(234);
        Phone.waitScreen(26);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(34);
        assertEquals(2200, MainCanvas.funds);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(3);
    }

    @Test
    public void f_memberJoinsAndIsEquipped() {
        Phone.moveTo(3);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(2);
        // Entry 124 adds the member on spot 3 to the job and opens the card grid in placement
        // mode.
        Phone.pick(124);
        Phone.waitState(3);
        assertTrue(MainCanvas.placementMode);
        assertTrue(Game.activeUnits.contains(MainCanvas.units[1]));
        Phone.key(Phone.FIRE); // lock picks, $300, 1 slot
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE); // crowbar, $500, 1 slot
        // 2200 minus 300 for the lock picks and 500 for the crowbar.
        assertEquals(1400, MainCanvas.funds);
        assertEquals(2, MainCanvas.units[1].usedSlots);
        // Pressing FIRE again on a card that is already owned sells it back for its full price:
        // funds go from 1400 to 1900 and the used slots drop from 2 to 1.
        Phone.key(Phone.FIRE); // sold back
        assertEquals(1900, MainCanvas.funds);
        assertEquals(1, MainCanvas.units[1].usedSlots);
        // The lock picks' code stays in slot 0, and slot 1 returns to the empty code 116.
        assertEquals(104, MainCanvas.units[1].cards[0]);
        assertEquals(116, MainCanvas.units[1].cards[1]);
    }

    @Test
    public void g_gridRefusesDearAbsentAndOversizedCards() {
        // the scanner (card 5) is not sold on level 7
        Phone.keys(new int[] { Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE });
        Phone.waitScreen(0);
        Phone.shows(182);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        // the knuckles (card 4) cost $1200
        MainCanvas.funds = 1000;
        // One step left of card 5 is card 4.
        Phone.keys(new int[] { Phone.LEFT, Phone.FIRE });
        Phone.waitScreen(0);
        Phone.shows(181);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        // the laptop (card 2) takes 2 slots of the 1 left
        MainCanvas.funds = 100000;
        // The used slots are forced so that one slot is free. The real loadout uses 1.
        MainCanvas.units[1].usedSlots = 3;
        Phone.keys(new int[] { Phone.LEFT, Phone.LEFT, Phone.FIRE });
        Phone.waitScreen(0);
        Phone.shows(187);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        // With every slot taken, the same card brings up text 188 instead of 187. The check below
        // requires string 42 to appear after the start of that text.
        MainCanvas.units[1].usedSlots = 4;
        Phone.key(Phone.FIRE);
        Phone.waitScreen(0);
        Phone.shows(188);
        assertTrue(Phone.shown(), Phone.shown().indexOf(Renderer.getString((short) 42)) > 0);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        // Puts back the lock picks' single slot so that later tests see the true loadout.
        MainCanvas.units[1].usedSlots = 1;
    }

    @Test
    public void h_cardInfoListsStatsOrTellsTheSpecial() {
        // The right soft key on the grid opens a read-only list for the card under the cursor,
        // which is card 2 after test g.
        Phone.key(Phone.RIGHT_SOFT); // the laptop: hacking and electronics
        Phone.waitScreen(0);
        assertTrue(ListScreen.readOnly);
        assertEquals(3, ListScreen.itemIds.length);
        assertEquals(81, ListScreen.itemIds[0]);
        // the last entry is drawn below the separators: white glyphs in its row
        int[] row = new int[ListScreen.listWidth * ListScreen.rowHeight];
        Game.screenImage.getRGB(row, 0, ListScreen.listWidth, ListScreen.listLeft,
                ListScreen.listTop + 2 * ListScreen.rowHeight, ListScreen.listWidth, ListScreen.rowHeight);
        boolean text = false;
        for (int i = 0; i < row.length; i++) {
            text |= (row[i] & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue(text);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        // The grid is six cards wide, so DOWN and then RIGHT from card 2 lands on card 9.
        Phone.keys(new int[] { Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT }); // the stopwatch
        Phone.waitScreen(0);
        // A card with a special effect shows a dismissible text (83) instead of a read-only stat
        // list.
        assertFalse(ListScreen.readOnly);
        Phone.shows(83);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        Phone.key(Phone.LEFT_SOFT);
        assertFalse(MainCanvas.placementMode);
    }

    @Test
    public void i_memberInfoAndDrop() {
        // Spot 3 now holds a member who is on the job, so its menu has three entries.
        Phone.key(Phone.FIRE);
        Phone.waitScreen(2);
        assertEquals(3, ListScreen.itemIds.length);
        Phone.pick(122);
        Phone.waitScreen(0);
        Phone.shows(148);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        Phone.key(Phone.FIRE);
        // Entry 123 drops the member, and the lock picks' 300 comes back on top of the 100000 set
        // in test g.
        Phone.pick(123);
        Phone.waitState(3);
        assertFalse(Game.activeUnits.contains(MainCanvas.units[1]));
        assertEquals(100300, MainCanvas.funds);
    }

    @Test
    public void j_bossMenuFromLevelSix() {
        Phone.moveTo(2);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(2);
        assertEquals(2, ListScreen.itemIds.length);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(3);
    }

    @Test
    public void k_bailOutAnArrestedMember() {
        // Arrests unit 2 directly by putting it into the team and locking it, so no job has to be
        // lost first.
        MainCanvas.team.addElement(MainCanvas.units[2]);
        MainCanvas.units[2].setLocked(true);
        Phone.moveTo(0);
        Phone.key(Phone.FIRE);
        Phone.pick(220);
        Phone.waitScreen(29);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(30);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        assertTrue(MainCanvas.team.isEmpty());
        // The bail is costs[0] thousands, and costs[0] is index + 1, so unit 2 costs 3 × 1000 =
        // 3000.
        assertEquals(100300 - 3000, MainCanvas.funds);
    }

    @Test
    public void l_pauseMenuOptionsHelpAndQuit() {
        // The left soft key opens the pause menu (screen 3). Entry 190 opens screen 4, and the
        // right soft key leaves it.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScreen(3);
        Phone.pick(190);
        Phone.waitScreen(4);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(3);
        Phone.key(Phone.LEFT_SOFT);
        Phone.pick(209);
        Phone.waitScreen(0);
        Phone.shows(8);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        Phone.key(Phone.LEFT_SOFT);
        // Entry 199 leaves the game for screen 22, the menu that Phone.newGame starts from.
        Phone.pick(199);
        Phone.waitScreen(22);
    }
}
