package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet headless in MicroEmulator and plays keys on its canvas.
 */
final class Phone {
    /**
     * MIDP digit keys send their characters: 2 up, 8 down, 4 left, 6 right, 5 fire. The soft keys
     * use the negative codes -6 and -7.
     */
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the game, skipping the splash images, and waits for the intro of the first run (screen 21). */
    static void start() {
        // The record store lives in memory, so every start is a first run with no saved data; the
        // manifest supplies the MIDlet properties.
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--logCallLocation",
                "false", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "unnamed.GameMidlet" });
        // Polls up to 100 x 100 ms; in state 0 (the splash), FIRE skips ahead once the MIDlet and
        // its canvas exist.
        for (int i = 0; i < 100 && MainCanvas.state != 2; i++) {
            if (MainCanvas.state == 0 && MainCanvas.midlet != null && canvas() != null) {
                canvas().keyPressed(FIRE);
            }
            sleep(100);
        }
        waitScreen(21);
    }

    static MainCanvas canvas() {
        return (MainCanvas) Display.getDisplay(MainCanvas.midlet).getCurrent();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void key(int code) {
        // Waits up to 20 x 5 ms for a frame being drawn, so the key lands between frames.
        for (int i = 0; i < 20 && MainCanvas.drawing; i++) {
            sleep(5);
        }
        MainCanvas canvas = canvas();
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        sleep(200);
    }

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for a list screen of the given type. */
    static void waitScreen(int screenType) {
        // Polls every 50 ms for up to 15 s; the extra 100 ms after a match lets the screen finish
        // drawing before the test reads it.
        for (int i = 0; i < 300; i++) {
            if (MainCanvas.state == 2 && ListScreen.screenType == screenType) {
                sleep(100);
                return;
            }
            sleep(50);
        }
        fail("screen " + screenType + " never came; state " + MainCanvas.state + ", screen " + ListScreen.screenType);
    }

    /** Waits for a canvas state: 1 the job or plan, 3 the base, 4 the high scores. */
    static void waitState(int state) {
        for (int i = 0; i < 300; i++) {
            // pendingTransition must also be 0, so a transition still under way is not taken as
            // arrival.
            if (MainCanvas.state == state && MainCanvas.pendingTransition == 0) {
                sleep(100);
                return;
            }
            sleep(50);
        }
        fail("state " + state + " never came; state " + MainCanvas.state + ", screen " + ListScreen.screenType);
    }

    /** The text of the dialog on screen. */
    static String shown() {
        try {
            // itemData is private to ListScreen, so it is read by reflection.
            java.lang.reflect.Field data = ListScreen.class.getDeclaredField("itemData");
            data.setAccessible(true);
            return Renderer.decodeText((short[]) data.get(null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Checks that the text dialog on screen shows text id (its words up to the first argument). */
    static void shows(int id) {
        String text = Renderer.getString((short) id);
        // Text after the first '%' is filled in from arguments, so only the words before it are
        // compared.
        int end = text.indexOf('%');
        assertTrue(shown(), shown().startsWith(end < 0 ? text : text.substring(0, end)));
    }

    /** Picks entry id in the menu on screen (moving down to it) and fires. */
    static void pick(int id) {
        // Presses DOWN once for every entry above id, so the list cursor must start at the top.
        for (int i = 0; i < ListScreen.itemIds.length && ListScreen.itemIds[i] != id; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the intro, through the home menu: a new game of the given difficulty, on its base. */
    static void newGame(int difficulty) {
        key(FIRE);
        waitScreen(22);
        pick(200);
        waitScreen(37);
        pick(difficulty);
        waitScreen(41);
        key(FIRE);
        waitState(3);
    }

    /** Moves the base cursor to a spot: first to the office, then along the spot's path. */
    static void moveTo(int spot) {
        int[][] paths = { {}, { RIGHT, RIGHT, UP }, { RIGHT }, { DOWN }, { DOWN, RIGHT }, { DOWN, RIGHT, RIGHT },
                { DOWN, RIGHT, RIGHT, RIGHT }, { LEFT }, { UP } };
        // Spots 1 and 8 are reached by going UP, so step back down first; at most 8 LEFTs then
        // lead to the office, spot 0.
        if (MainCanvas.cursor == 1 || MainCanvas.cursor == 8) {
            key(DOWN);
        }
        for (int i = 0; i < 8 && MainCanvas.cursor != 0; i++) {
            key(LEFT);
        }
        // paths[s] leads from the office to spot s.
        keys(paths[spot]);
        assertTrue("cursor " + MainCanvas.cursor, MainCanvas.cursor == spot);
    }
}
