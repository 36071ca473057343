/*
 * Plays several games through the plan, the job, retry, level changes, cheats, the high scores and
 * the tutorial, with test methods run in ascending name order so that each one inherits the level,
 * funds and crew left by the one before. Later tests start fresh games from the home menu instead
 * of restarting the emulator. The helpers equip, startJob and send drive the base and the job with
 * key presses only. resolve skips the keys: it writes Game's row, crew and alarm fields directly
 * and calls Game.updateGame once, so the row rules can be checked on their own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The plan, the job, retry, the levels, the tutorial; in a normal game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobTest {
    /**
     * Runs once, so every test shares one emulator session and all of its static state.
     */
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.newGame(196);
    }

    /** Adds the member on spot (3-6) to the job and buys the cards (0-11, in rising order) on the grid. */
    private static void equip(int spot, int[] cards) {
        // Spots 3 to 6 are the member spots that Phone.moveTo knows. Entry 124 adds the member and
        // opens the grid in placement mode.
        Phone.moveTo(spot);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(2);
        Phone.pick(124);
        Phone.waitState(3);
        // at tracks the grid cursor from card 0, with row at / 6 and column at % 6. It only grows,
        // which is why the cards must come in rising order. For {2, 9}: two RIGHT and FIRE on 2;
        // one RIGHT brings at to 3 (column 3, but row 0 against row 1), so DOWN makes at 9, then
        // FIRE.
        int at = 0;
        for (int i = 0; i < cards.length; i++) {
            for (; at % 6 != cards[i] % 6; at++) {
                Phone.key(Phone.RIGHT);
            }
            if (at / 6 != cards[i] / 6) {
                Phone.key(Phone.DOWN);
                at += 6;
            }
            Phone.key(Phone.FIRE);
        }
        // The left soft key leaves placement mode, as BaseTest h checks.
        Phone.key(Phone.LEFT_SOFT);
    }

    private static void startJob() {
        // Spot 7 is the door. State 1 is the running job.
        Phone.moveTo(7);
        Phone.key(Phone.FIRE);
        Phone.waitState(1);
    }

    /** Sends the crew member at index i at the first row and waits until they are done. */
    private static void send(int i) {
        // i must be an index that can be selected; otherwise this loop never ends.
        while (Game.selected != i) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
        // Polls for up to 100 × 100 ms until no member is working and none is paused. A timeout
        // returns quietly, and the caller's asserts catch it.
        for (int wait = 0; wait < 100 && (Game.lastAction != -1 || Game.savedAction != -1); wait++) {
            Phone.sleep(100);
        }
    }

    @Test
    public void a_planShowsTheRowsWithoutAClock() {
        // Spot 1 opens the plan in the same state as the job, but with gameState 2 instead of 1.
        // FIRE returns to the base with the cursor still on spot 1.
        Phone.moveTo(1);
        Phone.key(Phone.FIRE);
        Phone.waitState(1);
        assertEquals(2, Game.gameState);
        assertEquals(2, Game.rowCount);
        assertEquals(1, Game.rowTypes[0]);
        assertEquals(4, Game.rowTypes[1]);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        assertEquals(1, MainCanvas.cursor);
    }

    @Test
    public void b_wellEquippedCrewWinsAndTheLootPaysTheDebt() {
        equip(3, new int[] { 0, 4 }); // lock picks $300, knuckles $1200
        startJob();
        assertEquals(1, Game.gameState);
        assertEquals(2, Game.crew.size()); // the boss and Slim
        // Each send clears one row: the first leaves one row, and the second leaves none and sets
        // gameState to 0.
        send(1);
        assertEquals(1, Game.rowCount);
        send(1);
        assertEquals(0, Game.gameState);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(11);
        Phone.shows(150);
        // 4000 minus 1500 for the cards leaves 2500, plus the 4000 loot, minus the 1000 debt.
        assertEquals(2500 + 4000 - 1000, MainCanvas.funds);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(14);
        assertEquals(2, ListScreen.itemIds.length);
        // Entry 192 goes to the next level's briefing (screen 41). The new level clears the active
        // members and empties their cards.
        Phone.pick(192);
        Phone.waitScreen(41);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        assertEquals(8, MainCanvas.currentLevel);
        assertTrue(Game.activeUnits.isEmpty());
        assertEquals(116, MainCanvas.units[1].cards[0]);
    }

    @Test
    public void c_weakCrewIsCaughtAndLosesToTheClockThenRetryRestoresAll() throws Exception {
        int funds = MainCanvas.funds;
        equip(4, new int[] { 2, 9 }); // Doc: laptop $800, stopwatch $1500
        // Laptop 800 plus stopwatch 1500.
        assertEquals(funds - 2300, MainCanvas.funds);
        startJob();
        assertEquals(62000 + 20000, Game.timeLeft, 1000); // the stopwatch adds 20 s
        send(1); // the laptop does not beat locks 3
        // A member who is caught moves into the team, the list that BaseTest k bails from, and
        // leaves the job.
        assertTrue(MainCanvas.team.contains(MainCanvas.units[2]));
        assertFalse(Game.activeUnits.contains(MainCanvas.units[2]));
        assertEquals(1, Game.alarm);
        // Setting the clock to one millisecond makes the job run out of time within the 300 ms
        // sleep.
        Game.timeLeft = 1;
        Phone.sleep(300);
        assertEquals(0, Game.gameState);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(31);
        Phone.shows(152);
        // A lost job pays nothing.
        assertEquals(funds - 2300, MainCanvas.funds);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(13);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(14);
        // Entry 191 is the retry. Afterwards funds stay where they were, the member is back in the
        // job with the cards from the job's start (106 and 113), the alarm returns to 0 and
        // rerollsLeft drops to 2.
        Phone.pick(191);
        Phone.waitScreen(35);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        assertEquals(funds - 2300, MainCanvas.funds);
        assertTrue(MainCanvas.team.isEmpty());
        assertTrue(Game.activeUnits.contains(MainCanvas.units[2]));
        assertEquals(106, MainCanvas.units[2].cards[0]);
        assertEquals(113, MainCanvas.units[2].cards[1]);
        assertEquals(0, Game.alarm);
        assertEquals(2, MainCanvas.rerollsLeft);
        // Record 2 of the "option" store holds the same count at byte 2.
        RecordStore store = RecordStore.openRecordStore("option", false);
        assertEquals(2, store.getRecord(2)[2]);
        store.closeRecordStore();
    }

    @Test
    public void d_phonePausesAndResumesTheMemberAtWorkThenTheJobIsCalledOff() {
        startJob();
        Phone.key(Phone.RIGHT);
        // Sends member 1, who starts action 2.
        Phone.key(Phone.FIRE);
        assertEquals(2, Game.lastAction);
        // hideNotify sets the canvas state to -1 and moves the running action into savedAction.
        // showNotify brings both back on the next frames.
        Phone.canvas().hideNotify();
        assertEquals(-1, MainCanvas.state);
        assertEquals(2, Game.savedAction);
        assertEquals(-1, Game.lastAction);
        Phone.canvas().showNotify();
        Phone.sleep(300);
        assertEquals(1, MainCanvas.state);
        assertEquals(2, Game.lastAction);
        // Calls the job off through screens 36 and 38. The level still advances, to 9.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(36);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(38);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(14);
        Phone.pick(192);
        Phone.waitScreen(41);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        assertEquals(9, MainCanvas.currentLevel);
    }

    @Test
    public void e_cheatToTheLastLevelWhoseWinLeadsToTheEndAndTheHighScoreEntry() throws Exception {
        Phone.moveTo(0);
        Phone.key(Phone.FIRE);
        Phone.pick(217);
        Phone.waitScreen(41);
        // Key codes 48 to 57 are the MIDP number keys 0 to 9, so these are digit sequences typed
        // on the briefing screen: this one moves the level to 26, and the next one sets funds to
        // 1000000.
        Phone.keys(new int[] { 55, 55, 55, 55, 55, 55, 55, 50, 48 });
        assertEquals(26, MainCanvas.currentLevel);
        Phone.waitScreen(41); // the new level's briefing
        Phone.keys(new int[] { 55, 55, 55, 55, 55, 55, 55, 56 });
        assertEquals(1000000, MainCanvas.funds);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        // intel on all five rows and the plans
        Phone.key(Phone.FIRE);
        Phone.pick(219);
        Phone.waitScreen(25);
        Phone.key(Phone.FIRE);
        // Six purchases, intel for the five rows and then the plans, each confirmed on screen 26.
        // The sleep lets list 20 rebuild before the next wait.
        for (int i = 0; i < 6; i++) {
            Phone.waitScreen(20);
            Phone.key(Phone.FIRE);
            Phone.waitScreen(26);
            Phone.key(Phone.FIRE);
            Phone.sleep(200);
        }
        Phone.waitScreen(34);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        startJob();
        // The job starts with no rows left and over 98 s on the clock, so the next FIRE ends it as
        // a win.
        assertEquals(0, Game.rowCount);
        assertTrue(Game.timeLeft > 98000);
        Phone.sleep(200);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(11);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(14);
        Phone.pick(192);
        // Winning on this level shows text 164 on screen 15 instead of a briefing, then opens the
        // high scores (state 4).
        Phone.waitScreen(15);
        Phone.shows(164);
        Phone.key(Phone.FIRE);
        Phone.waitState(4);
        assertEquals(0, MainCanvas.scoreRow);
        // DOWN steps the current letter forward from A and RIGHT moves to the next letter, so
        // DOWN, RIGHT, DOWN, DOWN gives "BCAAA". The left soft key saves the entry.
        Phone.keys(new int[] { Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT });
        Phone.waitScreen(22);
        assertEquals("BCAAA", Renderer.decodeText(((short[][]) Renderer.loadScores().elementAt(0))[0]));
        assertEquals(MainCanvas.funds, ((int[]) Renderer.loadScores().elementAt(1))[0]);
        assertFalse(Renderer.hasRecord((byte) 1));
    }

    @Test
    public void f_tutorialRunsItsTextsAndEndsBackAtTheMenu() {
        // Entry 201 on the difficulty screen starts the tutorial, which shows its texts on screen
        // 42.
        Phone.pick(200);
        Phone.waitScreen(37);
        Phone.pick(201);
        Phone.waitScreen(42);
        Phone.shows(2);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(41);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        assertEquals(1, MainCanvas.currentLevel);
        // The tutorial starts on level 1 with 50 in funds.
        assertEquals(50, MainCanvas.funds);
        Phone.moveTo(2);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(0);
        Phone.shows(183); // the boss joins from level 6
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        // At the door, text 149 on screen 33 comes before the tutorial text 3.
        Phone.moveTo(7);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(33);
        Phone.shows(149);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(42);
        Phone.shows(3);
        Phone.key(Phone.FIRE);
        Phone.sleep(300);
        assertEquals(0, Game.gameState); // nobody to send
        Phone.key(Phone.FIRE);
        Phone.waitScreen(31);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(14);
        // The lost tutorial job offers only one entry, which goes on to level 2.
        assertEquals(1, ListScreen.itemIds.length);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(41);
        assertEquals(2, MainCanvas.currentLevel);
        Phone.keys(new int[] { 55, 55, 55, 55, 55, 55, 55, 48, 49 }); // level 7 ends the tutorial
        Phone.waitScreen(40);
        Phone.shows(165);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(22);
    }

    @Test
    public void g_bossCaughtIsGameOver() {
        Phone.pick(200);
        Phone.waitScreen(37);
        Phone.pick(196);
        Phone.waitScreen(41);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        startJob();
        // Sending the boss gets them caught, and the job ends on screen 32 and then the high
        // scores.
        send(0);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(32);
        Phone.key(Phone.FIRE);
        Phone.waitState(4);
    }

    /** Sends a member with one stat at a locks row of strength 2 under the alarm; true when the row fell. */
    private static boolean resolve(int stat, int alarm) {
        Unit unit = MainCanvas.units[3];
        unit.clearSlots();
        unit.stats[stat] = 1;
        Game.crew.removeAllElements();
        Game.crew.addElement(unit);
        Game.counts[1] = 2;
        Game.rowTypes[0] = 1;
        Game.rowTimes[0] = 4;
        Game.rowCount = 1;
        Game.alarm = alarm;
        Game.gameState = 1;
        Game.timeLeft = 60000;
        Game.lastAction = 3;
        Game.workLeft = 0;
        Game.updateGame();
        return Game.rowCount == 0;
    }

    @Test
    public void h_rowFallsOrCatchesByStrengthAlarmAndStealth() {
        // Test g ended on the high scores, so the state is 4.
        assertEquals(4, MainCanvas.state); // the job is not running: the rules are driven here
        MainCanvas.team.removeAllElements();
        assertTrue(resolve(9, 0)); // tools: skill 2 beats strength 2
        // A row that falls sets Game.result to 150.
        assertEquals(150, Game.result);
        assertFalse(resolve(9, 1)); // the alarm makes it 3, no stealth: caught
        // When caught, the member joins the team and the alarm rises from 1 to 2.
        assertTrue(MainCanvas.team.contains(MainCanvas.units[3]));
        assertEquals(2, Game.alarm);
        // Empties the team so that the next check sees only the new outcome.
        MainCanvas.team.removeAllElements();
        assertFalse(resolve(7, 0)); // stealth 2 covers the shortfall of 1
        assertFalse(MainCanvas.team.contains(MainCanvas.units[3]));
        assertEquals(0, Game.alarm);
        // Neither outcome ends the job.
        assertEquals(1, Game.gameState);
        // Leaves gameState at -1 instead of the running value 1 that resolve set.
        Game.gameState = -1;
    }
}
