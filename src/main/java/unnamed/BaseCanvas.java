package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas under MainCanvas: soft keys, commands and links.
 */
public abstract class BaseCanvas extends Canvas {
    public static final int leftSoftKey = -6;
    public static final int rightSoftKey = -7;
    public static final int leftSoftKeyAlt = -21;
    public static final int rightSoftKeyAlt = -22;
    /** Content type of the game's sounds. */
    public static final String soundType = "audio/midi";
    /** Build flag: the trial build offers to buy the full game. */
    public static final boolean isTrial = true;

    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        paintState(g);
    }

    public abstract void paintState(Graphics g);

    public void commandAction(Command command, Displayable displayable) {
        // Commands arrive as soft-key presses. OK acts as the left soft key and every other
        // command type as the right, so one key path handles both.
        keyPressed(command.getCommandType() == Command.OK ? leftSoftKey : rightSoftKey);
    }

    public final void renderFrame() {
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the frame is on screen when
        // this returns.
        serviceRepaints();
    }

    /** Opens the suite's page to buy the full game; true when the MIDlet must exit first. */
    public static boolean openBuyLink() {
        return openLink("Buy-URL");
    }

    /** Opens the suite's page of more games; true when the MIDlet must exit first. */
    public static boolean openMoreGamesLink() {
        return openLink("More-Games-URL");
    }

    private static boolean openLink(String attribute) {
        try {
            // Any exception reads as false, the same as a request that needs no exit.
            return MainCanvas.midlet.platformRequest(MainCanvas.midlet.getAppProperty(attribute));
        } catch (Exception e) {
            return false;
        }
    }
}
