package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player; the sound and vibration options.
 */
public final class Options {
    /** Sound on. */
    public static boolean soundOn;
    /** Vibration on. */
    public static boolean vibrationOn;
    /** Tracks started since the last stop. */
    public int activeCount;
    private final String[] names;
    private String type;
    private Player player;

    public Options(String[] names) {
        this.names = names;
    }

    public void setContentType(String type) {
        this.type = type;
    }

    public void play(int track, int loops) {
        if (!soundOn) {
            return;
        }
        // Only one track plays at a time, since the last is closed first. Because close zeroes
        // activeCount, it is always 1 after a start.
        close();
        activeCount++;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(names[track]), type);
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            // no audio device: the game goes on silent
            player = null;
        }
    }

    public void close() {
        activeCount = 0;
        if (player == null) {
            return;
        }
        try {
            // A failing close is ignored; the player is dropped either way.
            player.close();
        } catch (Throwable ignored) {
        }
        player = null;
    }

    public void dispose() {
        close();
    }
}
