/*
 * Starts the game: the first startApp reads the suite's attributes into MainCanvas and makes the
 * canvas; pause and destroy are handed to MainCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one canvas and hands the phone's calls to it.
 */
public final class GameMidlet extends MIDlet {
    public static String appVersion;
    private MainCanvas canvas;

    protected void startApp() {
        // Later calls, after a pause, reuse the canvas.
        if (canvas == null) {
            MainCanvas.midlet = this;
            appVersion = getAppProperty("MIDlet-Version");
            // Only the exact value "true" turns online scores on.
            MainCanvas.onlineScores = "true".equals(getAppProperty("Online-Scores"));
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        MainCanvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas.stopGame();
        notifyDestroyed();
    }
}
