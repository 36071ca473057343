/*
 * Drives the emulated phone through the options, continue and high-score menus, and checks what
 * each step leaves in the record stores and in MainCanvas's static fields. A score server runs in
 * its own JVM for the whole class. The phone is started once and taken to screen 22, which each
 * test starts from or returns to. Tests run in name order because they share the phone, its stores
 * and that server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options, high scores online and continuing a saved game, on the phone's record stores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavingTest {
    /**
     * Score server process, started in start and ended in stop; its output goes to
     * target/score-server.log.
     */
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        // Runs stubs/ScoreServer.java with the java launcher of the JVM running the tests,
        // listening on port 8765, the port test d sends to.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "stubs/ScoreServer.java", "8765").redirectErrorStream(true)
                .redirectOutput(new File("target/score-server.log")).start();
        Phone.start();
        // FIRE leaves the first screen, and waiting for screen 22 makes sure the list is shown
        // before any test picks from it.
        Phone.key(Phone.FIRE);
        Phone.waitScreen(22);
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /**
     * Formats the first five rows of a score table as NAME SCORE pairs: element 0 holds encoded
     * names and element 1 their scores, so BOSS with 50000 gives "BOSS 50000,". A table with fewer
     * than five rows throws.
     */
    private static String names(Vector table) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            out.append(Renderer.decodeText(((short[][]) table.elementAt(0))[i])).append(' ')
                    .append(((int[]) table.elementAt(1))[i]).append(',');
        }
        return out.toString();
    }

    @Test
    public void a_optionsAreKeptAndSoundPlaysInTheGame() throws Exception {
        Phone.pick(208);
        Phone.waitScreen(4);
        Phone.key(Phone.FIRE); // sound on
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScreen(22);
        // Opened without creating it, so the test fails if the options were never written; byte 0
        // of record 1 is 1 once sound was turned on.
        RecordStore store = RecordStore.openRecordStore("option", false);
        assertEquals(1, store.getRecord(1)[0]);
        assertEquals(0, store.getRecord(1)[1]);
        store.closeRecordStore();
        Phone.pick(200);
        Phone.waitScreen(37);
        Phone.pick(195);
        Phone.waitScreen(41);
        Phone.key(Phone.FIRE);
        // In game state 3 with sound on, some sound must be playing; the same option is then
        // turned off from the in-game menu and playback must stop.
        Phone.waitState(3);
        assertTrue(MainCanvas.sound.activeCount > 0);
        Phone.key(Phone.LEFT_SOFT);
        Phone.pick(190);
        Phone.waitScreen(4);
        Phone.key(Phone.FIRE); // sound off
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(3);
        assertEquals(0, MainCanvas.sound.activeCount);
        assertTrue(!Options.soundOn);
    }

    @Test
    public void b_continueResumesTheSavedLevel() {
        // Builds a save by hand: level 8 and a crew of unit 2 are stored, then the live state is
        // changed in ways a continue must undo: unit 1 active, empty team, funds 123, game mode 2.
        MainCanvas.currentLevel = 8;
        Renderer.saveLevel();
        MainCanvas.team.addElement(MainCanvas.units[2]);
        Renderer.saveCrew(); // as at level 8's start
        Game.activeUnits.addElement(MainCanvas.units[1]); // on the job when the game is quit
        MainCanvas.team.removeAllElements();
        MainCanvas.funds = 123;
        MainCanvas.gameMode = 2;
        Phone.moveTo(4); // Doc's spot
        Phone.key(Phone.LEFT_SOFT);
        Phone.pick(199);
        Phone.waitScreen(22);
        // Quitting must leave record 1 in place so that continue has something to load.
        assertTrue(Renderer.hasRecord((byte) 1));
        Phone.pick(200);
        Phone.waitScreen(27);
        Phone.pick(193);
        Phone.waitScreen(41);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        // None of the values set above survive: funds go from 123 to 4000, the active unit is gone
        // and the team is unit 2 alone, as saved.
        assertEquals(8, MainCanvas.currentLevel);
        assertEquals(0, Game.activeUnits.size());
        assertEquals(0, MainCanvas.gameMode);
        assertEquals(4000, MainCanvas.funds);
        assertEquals(3, MainCanvas.rerollsLeft);
        assertEquals(1, MainCanvas.team.size());
        assertEquals(MainCanvas.units[2], MainCanvas.team.elementAt(0));
        Phone.key(Phone.FIRE); // the office, not the menu of Doc, who is arrested
        Phone.waitScreen(6);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(3);
    }

    @Test
    public void c_newHighScoreMovesTheLowerOnesDown() {
        // 35000 falls between SLIM 40000 and DOC 30000, so showHighScores puts the new row at
        // index 2; TANK moves to last place and GHOST 10000, seen after the reset in d, drops out.
        MainCanvas.funds = 35000;
        MainCanvas.scoreRow = 0;
        MainCanvas.showHighScores();
        assertEquals(2, MainCanvas.scoreRow);
        // One DOWN turns the first letter of the default name into B, giving BAAAA, and LEFT_SOFT
        // stores the row.
        Phone.keys(new int[] { Phone.DOWN, Phone.LEFT_SOFT });
        Phone.waitScreen(22);
        assertEquals("BOSS 50000,SLIM 40000,BAAAA 35000,DOC 30000,TANK 20000,", names(Renderer.loadScores()));
    }

    @Test
    public void d_highScoresViewResetAndSendOnline() throws Exception {
        Phone.pick(203);
        Phone.waitScreen(45);
        assertEquals(3, ListScreen.itemIds.length);
        Phone.pick(215);
        // Item 215 puts back the starting table, with GHOST 10000 in last place.
        Phone.waitState(4);
        assertEquals("BOSS 50000,SLIM 40000,DOC 30000,TANK 20000,GHOST 10000,", names(Renderer.loadScores()));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScreen(22);
        InputStream seed = null;
        // Tries up to 101 times, 200 ms apart, before the IOException is passed on; the request
        // puts ACE 99999 and LOW 5 in the server's table.
        for (int i = 0; seed == null; i++) { // the server may still be starting
            try {
                seed = new URL("http://localhost:8765/score?game=1&n0=ACE&s0=99999&n1=LOW&s1=5").openStream();
            } catch (java.io.IOException e) {
                if (i == 100) {
                    throw e;
                }
                Phone.sleep(200);
            }
        }
        // Reads the reply to its end so the request is finished before the phone sends its own
        // scores.
        while (seed.read() != -1) {
        }
        seed.close();
        Phone.pick(203);
        Phone.waitScreen(45);
        Phone.pick(216);
        Phone.waitState(4);
        // ACE from the server is merged above the phone's rows, while LOW 5 and GHOST 10000 fall
        // below the fifth row and drop out.
        String merged = "ACE 99999,BOSS 50000,SLIM 40000,DOC 30000,TANK 20000,";
        assertEquals(merged, names(Renderer.loadScores()));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScreen(22);
        Phone.pick(203);
        Phone.waitScreen(45);
        Phone.pick(216); // sent again: the server holds each entry once
        Phone.waitState(4);
        assertEquals(merged, names(Renderer.loadScores()));
    }
}
