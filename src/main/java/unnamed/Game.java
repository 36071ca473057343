/*
 * Holds the heist's shared static state and runs its timed phase. loadLevelData fills loot,
 * security strengths, intel prices and debt from levelStats. startJob snapshots the base for a
 * retry, builds one row per unbought security type, gathers the crew and starts the clock.
 * updateGame then counts down the clock and the working member's progress, and resolveRow either
 * clears the first row or catches that member. onKeyPress selects and sends members, finish
 * records a result code, and endJob turns it into funds or a game-over screen. renderGame draws
 * the job or plan into screenImage, which paintBoard copies to the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base's data and the job: the target's rows of security, the crew and the clock.
 */
public final class Game implements Layout {
    public static int gameWidth;
    public static int gameHeight;
    public static Image screenImage;
    public static Graphics screenGraphics;
    /**
     * Set by initBoard as the number of whole 24-pixel tiles across and down.
     */
    public static int tileColumns;
    public static int tileRows;
    /**
     * Y where the bottom bar starts: the unit panel and crew row sit above it, and the soft key
     * button is drawn from it.
     */
    public static int statusY;
    /**
     * Its keyToAction maps the pressed key for onKeyPress.
     */
    public static MainCanvas listener;
    /**
     * Per level: [0] time limit s, [1..5] security strength by type, [6] loot in $100, [7..10] member 1-4
     * available, [11] debt in $100, [12] intel price step in $100, [13..24] card available, [25] briefing
     * text, [26] plans text or 0.
     */
    public static final short[][] levelStats = {
            { 60, 1, 0, 0, 0, 0, 3, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 276, 0 },
            { 60, 2, 0, 0, 0, 0, 5, 1, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 277, 0 },
            { 70, 2, 0, 0, 2, 0, 8, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 278, 0 },
            { 80, 2, 2, 0, 2, 0, 10, 1, 1, 0, 0, 2, 1, 1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 0, 1, 279, 0 },
            { 90, 3, 2, 3, 0, 0, 12, 1, 1, 1, 0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 280, 0 },
            { 100, 3, 0, 3, 3, 0, 15, 1, 1, 1, 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 281, 0 },
            { 60, 3, 0, 0, 2, 0, 40, 1, 1, 0, 0, 10, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 0, 0, 282, 302 },
            { 62, 3, 0, 0, 2, 0, 50, 1, 1, 0, 0, 12, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 0, 0, 283, 303 },
            { 64, 3, 0, 0, 2, 0, 60, 1, 1, 1, 0, 14, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1, 284, 304 },
            { 66, 3, 2, 0, 2, 0, 70, 1, 1, 1, 0, 16, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1, 285, 305 },
            { 68, 4, 3, 0, 3, 0, 80, 1, 1, 1, 1, 18, 2, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1, 286, 306 },
            { 70, 4, 3, 0, 3, 0, 90, 1, 1, 1, 1, 20, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 287, 307 },
            { 72, 4, 3, 0, 3, 4, 100, 1, 1, 1, 1, 22, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 288, 308 },
            { 74, 4, 3, 0, 3, 4, 110, 1, 1, 1, 1, 24, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 289, 309 },
            { 76, 5, 4, 0, 4, 5, 120, 1, 1, 1, 1, 26, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 290, 310 },
            { 78, 5, 4, 5, 4, 5, 130, 1, 1, 1, 1, 28, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 291, 311 },
            { 80, 5, 4, 5, 4, 5, 140, 1, 1, 1, 1, 30, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 292, 312 },
            { 82, 5, 4, 5, 4, 5, 150, 1, 1, 1, 1, 32, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 293, 313 },
            { 84, 6, 5, 6, 5, 6, 160, 1, 1, 1, 1, 34, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 294, 314 },
            { 86, 6, 5, 6, 5, 6, 170, 1, 1, 1, 1, 36, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 295, 315 },
            { 88, 6, 5, 6, 5, 6, 180, 1, 1, 1, 1, 38, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 296, 316 },
            { 90, 6, 5, 6, 5, 6, 190, 1, 1, 1, 1, 40, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 297, 317 },
            { 92, 7, 6, 7, 6, 7, 200, 1, 1, 1, 1, 42, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 298, 318 },
            { 94, 7, 6, 7, 6, 7, 210, 1, 1, 1, 1, 44, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 299, 319 },
            { 96, 7, 6, 7, 6, 7, 220, 1, 1, 1, 1, 46, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 300, 320 },
            { 98, 7, 6, 7, 6, 7, 230, 1, 1, 1, 1, 48, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 301, 321 } };
    /** Per unit: { slots, base speed }. */
    public static final int[][] budgetTable = { { 6, 2 }, { 4, 1 }, { 5, 1 }, { 3, 2 }, { 5, 0 } };
    /** Intel per security type 1-5, [6] the plans; 0 = bought or none. */
    public static final int[] upgradeCosts = new int[7];
    /** [0] the loot in $, [1..5] security strength by type. */
    public static final int[] counts = new int[6];
    /** The debt in $. */
    public static int reserve;
    /**
     * Members picked for the job; gatherCrew copies them into crew, and resolveRow removes caught
     * ones from both.
     */
    public static final Vector activeUnits = new Vector();
    /**
     * Whose panel drawBoardImage draws; when null nothing is drawn.
     */
    public static Unit activeUnit;
    /** 1 the job runs, 2 the plan, 0 the job is over (a key ends it), -1 neither. */
    public static byte gameState = -1;
    /** Index of the unit at work, or -1. */
    public static int lastAction = -1;
    /**
     * A queued unit index: updateGame moves it into lastAction once no one is at work. startJob
     * and finish reset both to -1.
     */
    public static int savedAction = -1;
    public static byte animStep;
    /** The alarm: it adds to every row's strength. */
    public static int alarm;

    /** Who takes part in the job. */
    public static final Vector crew = new Vector();
    /** The rows: security type and seconds, the first row is the one to beat. */
    public static final int[] rowTypes = new int[5];
    /**
     * Seconds per row, kept in step with rowTypes; slots past rowCount hold 0.
     */
    public static final int[] rowTimes = new int[5];
    /**
     * Live rows; reaching 0 in a running job is success.
     */
    public static int rowCount;
    /**
     * Milliseconds left on the clock.
     */
    public static int timeLeft;
    /**
     * Milliseconds until the member at work is done with the first row.
     */
    public static int workLeft;
    /**
     * Index into crew of the highlighted member; renderGame puts it back to 0 when the crew
     * shrinks below it.
     */
    public static int selected;
    /**
     * Dollars from cards 114, paid with the loot on success.
     */
    public static int bonusCash;
    /**
     * Set by finish and read by endJob: 150 success, 151 success with the team grown since the
     * snapshot, 152 out of time or crew, 153 called off, -2 the boss caught.
     */
    public static short result;
    /**
     * Time of the previous updateGame tick; 0 makes the next tick count no time.
     */
    private static long lastTick;

    // the retry snapshot, taken by startJob
    public static final Vector savedUnits = new Vector();
    /**
     * The three cards of units[0].
     */
    public static final byte[] savedLoadout = new byte[3];
    /**
     * savedTimes and savedRows hold the rows as built at the start, for restoreTimers.
     */
    public static final int[] savedTimes = new int[5];
    public static final int[] savedRows = new int[5];
    /**
     * Lock flags of the five units, for restoreFlags.
     */
    public static final boolean[] savedFlags = new boolean[5];
    /**
     * counts as they were at the start.
     */
    public static final int[] savedCounts = new int[6];
    /**
     * Zeroed with alarm by startJob.
     */
    public static int savedAlarm;

    /**
     * Card ids run up from 104: the twelve availability flags levelStats[13..24] match 104 to 115.
     * Example: i = 2 gives 106.
     */
    public static short cardTypeAt(int i) {
        return (short) (104 + i);
    }

    /**
     * Example: a 176x208 game area gives 7 columns (176 / 24 = 7.3) and 8 rows (208 / 24 = 8.7).
     */
    public static void initBoard() {
        tileColumns = gameWidth / 24;
        tileRows = gameHeight / 24;
    }

    /**
     * level is 1-based. Example, level 3: loot 8 gives 800, types 1 and 4 have strength 2 so each
     * intel costs 1 * 100 * 2 = 200, no plans so upgradeCosts[6] = 0, debt 1 gives reserve 100.
     */
    public static void loadLevelData(int level) {
        short[] stats = levelStats[level - 1];
        counts[0] = stats[6] * 100;
        for (int type = 1; type < 6; type++) {
            counts[type] = stats[type];
            // A zero cost marks a type as absent or its intel as bought, so buildRows skips it.
            upgradeCosts[type] = counts[type] > 0 ? stats[12] * 100 * counts[type] : 0;
        }
        // The plans cost five price steps and exist only on levels with a plans text.
        upgradeCosts[6] = stats[26] != 0 ? stats[12] * 500 : 0;
        reserve = stats[11] * 100;
        alarm = 0;
    }

    /** The active unit's panel: portrait, its three cards, slots used of its budget. */
    public static void drawBoardImage(Graphics g, boolean framed) {
        Unit unit = activeUnit;
        if (unit == null) {
            return;
        }
        // Subtraction binds before the shift, so the 176-wide panel is centred: width 240 gives x
        // = 32.
        int x = gameWidth - spriteSizes[24][2] >> 1;
        // The panel's bottom edge touches statusY.
        int y = statusY - spriteSizes[24][3];
        g.setClip(0, 0, gameWidth, gameHeight);
        Renderer.drawSprite(g, (byte) 24, 0, x, y);
        if (framed) {
            Renderer.drawBox(g, x, y, spriteSizes[24][2], spriteSizes[24][3], false, 0x63767B);
        }
        // Portrait frame is the unit's index.
        Renderer.drawSprite(g, (byte) 5, unit.index, x + 2, y);
        for (int i = 0; i < 3; i++) {
            // Card cells are 20 wide with 2 pixels between them, starting 30 pixels in, after the
            // portrait.
            int cellX = x + 30 + i * (spriteSizes[26][2] + 2);
            Renderer.drawSprite(g, (byte) 26, 0, cellX, y + 2);
            // A slot holding 116 draws an empty cell with no icon.
            if (unit.cards[i] != 116) {
                Renderer.drawSprite(g, (byte) 8, MainCanvas.cardData[MainCanvas.toCardIndex(unit.cards[i])][2],
                        cellX + 2, y + 4);
            }
        }
        // Text 173 with slots used and the unit's slot budget from budgetTable column 0.
        Renderer.drawText(g, Renderer.getTextFormatted((short) 173, new Object[] { new Integer(unit.usedSlots),
                new Integer(budgetTable[unit.index][0]) }), x + 100, y + 8);
    }

    // ---- the job

    private static void gatherCrew() {
        crew.removeAllElements();
        // From level 6 on the boss, units[0], joins ahead of the picked members.
        if (MainCanvas.currentLevel >= 6) {
            crew.addElement(MainCanvas.units[0]);
        }
        for (int i = 0; i < activeUnits.size(); i++) {
            crew.addElement(activeUnits.elementAt(i));
        }
        for (int i = 0; i < crew.size(); i++) {
            Unit unit = (Unit) crew.elementAt(i);
            // Each member's slots are cleared and then filled again from its loadout whenever the
            // crew is gathered.
            unit.clearSlots();
            unit.applyLoadout();
        }
        selected = 0;
    }

    /** One row for each security type present whose intel was not bought. */
    private static void buildRows() {
        rowCount = 0;
        for (int type = 1; type < 6; type++) {
            // Rows come in type order 1 to 5, so there are at most five.
            if (counts[type] > 0 && upgradeCosts[type] != 0) {
                rowTypes[rowCount] = type;
                // Seconds grow with strength: strength 5 gives 3 + 5 / 2 = 5.
                rowTimes[rowCount++] = 3 + counts[type] / 2;
            }
        }
    }

    public static void restoreTimers(int[] times, int[] rows) {
        // rowCount counts the slots whose type is not 0.
        rowCount = 0;
        for (int i = 0; i < 5; i++) {
            rowTimes[i] = times[i];
            rowTypes[i] = rows[i];
            if (rows[i] != 0) {
                rowCount++;
            }
        }
    }

    /**
     * Puts back the five lock flags and the counts from the snapshot.
     */
    public static void restoreFlags(boolean[] flags, int[] savedCounts) {
        for (int i = 0; i < 5; i++) {
            MainCanvas.units[i].setLocked(flags[i]);
        }
        System.arraycopy(savedCounts, 0, counts, 0, counts.length);
    }

    /** Takes the retry snapshot and starts the job. */
    public static void startJob() {
        // Funds, caught team, picked members and each member's cards are copied before anything
        // changes, for a retry.
        MainCanvas.savedFunds = MainCanvas.funds;
        copy(MainCanvas.team, MainCanvas.savedTeam);
        copy(activeUnits, savedUnits);
        for (int i = 0; i < activeUnits.size(); i++) {
            Unit unit = (Unit) activeUnits.elementAt(i);
            System.arraycopy(unit.cards, 0, unit.savedCards, 0, 3);
        }
        System.arraycopy(MainCanvas.units[0].cards, 0, savedLoadout, 0, 3);
        for (int i = 0; i < 5; i++) {
            savedFlags[i] = MainCanvas.units[i].locked;
            // Clearing all five types leaves slots past the built rows at 0 in savedRows.
            rowTypes[i] = 0;
        }
        System.arraycopy(counts, 0, savedCounts, 0, counts.length);
        alarm = savedAlarm = 0;
        buildRows();
        // The rows are saved only after buildRows fills them.
        System.arraycopy(rowTimes, 0, savedTimes, 0, 5);
        System.arraycopy(rowTypes, 0, savedRows, 0, 5);
        MainCanvas.loadLevelImages(0);
        gatherCrew();
        // levelStats is 0-based, currentLevel 1-based.
        short[] stats = levelStats[MainCanvas.currentLevel - 1];
        // The clock runs in milliseconds.
        timeLeft = stats[0] * 1000;
        // A level with plans whose cost is 0 means they were bought; example level 7: 60000 +
        // 60000 / 3 = 80000 ms.
        if (stats[26] != 0 && upgradeCosts[6] == 0) {
            // the plans were bought
            timeLeft += stats[0] * 1000 / 3;
        }
        bonusCash = 0;
        for (int i = 0; i < crew.size(); i++) {
            Unit unit = (Unit) crew.elementAt(i);
            for (int c = 0; c < 3; c++) {
                // Each card 113 held by any crew member adds seconds and each 114 adds cash, so
                // copies stack.
                if (unit.cards[c] == 113) {
                    timeLeft += Unit.cardStats[0][9] * 1000;
                } else if (unit.cards[c] == 114) {
                    bonusCash += Unit.cardStats[0][10];
                }
            }
        }
        lastAction = savedAction = -1;
        // The first updateGame tick then counts no time.
        lastTick = 0;
        gameState = 1;
        MainCanvas.state = 1;
        // Track 1 with a loop count of -1 plays until stopped.
        MainCanvas.sound.play(1, -1);
        MainCanvas.showTip((byte) 4, (byte) -1, (byte) 0, false);
    }

    /**
     * Empties to and appends from's elements in order; both Vectors then hold the same objects.
     */
    private static void copy(Vector from, Vector to) {
        to.removeAllElements();
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    /** The plan: the target's rows and the crew, no clock. */
    public static void showPlan() {
        // Unlike startJob, no snapshot is taken and the clock is not set.
        MainCanvas.loadLevelImages(1);
        buildRows();
        gatherCrew();
        gameState = 2;
        MainCanvas.state = 1;
        MainCanvas.showTip((byte) 6, (byte) -1, (byte) 0, false);
    }

    /** The unit's skill against a security type: one of its own plus the stats that beat it, weighted. */
    public static int skillOf(Unit unit, int type) {
        // Example: stats[1] = 2 and stats[9] = 1 against type 1 give 1 + 2 * 2 + 1 * 1 = 6.
        int skill = 1;
        for (int s = 0; s < unit.stats.length; s++) {
            if (statRules[s][0] == type) {
                skill += unit.stats[s] * statRules[s][1];
            }
        }
        return skill;
    }

    /**
     * Weighted by statRules column 3: stat 7 adds 2 per point, stat 10 adds 1, stat 11 takes 1
     * away, so the sum can be negative.
     */
    public static int stealthOf(Unit unit) {
        int stealth = 0;
        for (int s = 0; s < unit.stats.length; s++) {
            stealth += unit.stats[s] * statRules[s][3];
        }
        return stealth;
    }

    /** Seconds the unit needs for the first row. */
    public static int workTime(Unit unit) {
        // Example: a 5-second row, unit 0 with base speed 2 and stats[6] = 1 gives 5 - 2 - 1 = 2;
        // the result never drops below 1.
        int seconds = rowTimes[0] - budgetTable[unit.index][1];
        for (int s = 0; s < unit.stats.length; s++) {
            seconds -= unit.stats[s] * statRules[s][2];
        }
        return Math.max(seconds, 1);
    }

    public static void onKeyPress() {
        int action = listener.keyToAction(MainCanvas.pressedKey);
        // The key is consumed here so it acts once.
        MainCanvas.pressedKey = 999999;
        // In the plan any key leaves it through transition 3.
        if (gameState == 2) {
            gameState = -1;
            MainCanvas.pendingTransition = 3;
            return;
        }
        if (gameState != 1) {
            return;
        }
        // Action 13 asks whether to call the job off, with answers 126 and 127.
        if (action == 13) {
            MainCanvas.showDialog((byte) 36, null, (short) 154, null, new short[] { 126, 127 }, (short) 155);
            return;
        }
        if (crew.isEmpty()) {
            return;
        }
        if (action == 4) {
            // Adding crew.size() before subtracting keeps it from going negative: 3 members,
            // selected 0 gives 2.
            selected = (selected + crew.size() - 1) % crew.size();
        } else if (action == 5) {
            selected = (selected + 1) % crew.size();
        } else if (action == 10 && lastAction == -1 && savedAction == -1 && rowCount > 0) {
            Unit unit = (Unit) crew.elementAt(selected);
            lastAction = unit.index;
            workLeft = workTime(unit) * 1000;
        }
    }

    /** Reads the answer of a dialog opened in the job: calling it off. */
    public static boolean answerJobDialog() {
        // Only answer 126 in dialog 36 calls the job off, at once, with result 153.
        if (ListScreen.screenType == 36 && String.valueOf(126).equals(ListScreen.displayText)) {
            finish((short) 153);
            endJob();
            return true;
        }
        return false;
    }

    /** Runs the clock and the member at work. */
    public static void updateGame() {
        if (gameState != 1) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first tick, and any gap over 500 ms, counts as 0 so a pause or a stall does not eat
        // the clock.
        int elapsed = lastTick == 0 || now - lastTick > 500 ? 0 : (int) (now - lastTick);
        lastTick = now;
        if (lastAction == -1 && savedAction != -1) {
            lastAction = savedAction;
            savedAction = -1;
        }
        timeLeft -= elapsed;
        if (lastAction != -1) {
            workLeft -= elapsed;
            if (workLeft <= 0) {
                // resolveRow may end the job, hence the second state check below.
                resolveRow(MainCanvas.units[lastAction]);
            }
        }
        if (gameState != 1) {
            return;
        }
        if (rowCount == 0) {
            // 151 when resolveRow added a caught member to the team since the snapshot, else 150.
            finish(MainCanvas.team.size() > MainCanvas.savedTeam.size() ? (short) 151 : (short) 150);
        } else if (timeLeft <= 0) {
            timeLeft = 0;
            finish((short) 152);
            // The reason for the loss, as a text id.
            MainCanvas.messageArgs = new Object[] { new Short((short) 168) };
        } else if (crew.isEmpty() && lastAction == -1) {
            finish((short) 152);
            MainCanvas.messageArgs = new Object[] { new Short((short) 169) };
        }
    }

    /** The unit at work is done with the first row: it falls, or they are caught unless stealth covers it. */
    private static void resolveRow(Unit unit) {
        lastAction = -1;
        // The alarm raises every row. Example: strength 3 with alarm 1 gives 4, which a skill of 5
        // beats.
        int strength = counts[rowTypes[0]] + alarm;
        int skill = skillOf(unit, rowTypes[0]);
        if (skill >= strength) {
            rowCount--;
            // The first row falls and the rest shift up one slot.
            System.arraycopy(rowTypes, 1, rowTypes, 0, 4);
            System.arraycopy(rowTimes, 1, rowTimes, 0, 4);
            rowTypes[4] = 0;
            rowTimes[4] = 0;
        } else if (stealthOf(unit) < strength - skill) {
            unit.setLocked(true);
            crew.removeElement(unit);
            activeUnits.removeElement(unit);
            // Each catch makes every later row harder.
            alarm++;
            MainCanvas.sound.play(2, 1);
            if (Options.vibrationOn) {
                Display.getDisplay(MainCanvas.midlet).vibrate(300);
            }
            // Catching the boss ends the job at once.
            if (unit.index == 0) {
                finish((short) -2);
            } else if (!MainCanvas.team.contains(unit)) {
                MainCanvas.team.addElement(unit);
            }
        }
    }

    private static void finish(short code) {
        // State 0 stops updateGame and onKeyPress's job handling.
        gameState = 0;
        result = code;
        lastAction = savedAction = -1;
    }

    /** The job is over: the loot, the result, back to the base. */
    public static void endJob() {
        gameState = -1;
        // Success pays loot and bonus less the debt: level 3 with no bonus gives 800 - 100 = 700.
        if (result == 150 || result == 151) {
            int loot = counts[0] + bonusCash;
            MainCanvas.funds += loot - reserve;
            MainCanvas.messageArgs = new Object[] { new Integer(loot), new Integer(reserve) };
        }
        // Result -2 goes to game over instead of back to the base.
        if (result == -2) {
            // the boss was caught: game over
            MainCanvas.loadLevelImages(2);
            MainCanvas.state = 3;
            MainCanvas.needsRebuild = true;
            // gameMode -1 shows a menu, other modes a dialog.
            if (MainCanvas.gameMode == -1) {
                MainCanvas.showSimpleMenu((byte) 19, null, new short[] { 199 }, Renderer.getText((short) 163),
                        (byte) 1);
            } else {
                MainCanvas.showDialog((byte) 32, null, (short) 162, null, new short[] { 126 }, (short) 163);
            }
            return;
        }
        // Every other result is handed to MainCanvas with transition 3.
        MainCanvas.pendingAction = result;
        MainCanvas.pendingTransition = 3;
    }

    /** Draws the job, or the plan, into the screen image. */
    public static void renderGame() {
        Graphics g = screenGraphics;
        boolean plan = gameState == 2;
        g.setClip(0, 0, gameWidth, gameHeight);
        g.setColor(plan ? 0x1E2A44 : 0x202020);
        g.fillRect(0, 0, gameWidth, gameHeight);
        if (plan) {
            Renderer.drawText(g, Renderer.getText((short) 167), 4, 4);
        } else {
            // Rounds up to whole seconds: 61500 ms gives 62, drawn as 1, 0 and 2.
            int seconds = (timeLeft + 999) / 1000;
            Renderer.drawText(g, Renderer.getTextFormatted((short) 156, new Object[] { new Integer(seconds / 60),
                    new Integer(seconds % 60 / 10), new Integer(seconds % 10) }), 4, 4);
            Renderer.drawText(g, Renderer.getTextFormatted((short) 157, new Object[] { new Integer(alarm) }),
                    gameWidth - 70, 4);
        }
        for (int r = 0; r < rowCount; r++) {
            int y = 20 + r * 20;
            // Frame is the type less one; the plan uses its own sprite set.
            Renderer.drawSprite(g, plan ? (byte) 13 : (byte) 11, rowTypes[r] - 1, 4, y);
            // Text 171 with the type's name text 235 + type, its strength with the alarm, and its
            // seconds.
            Renderer.drawText(g, Renderer.getTextFormatted((short) 171, new Object[] {
                    new Short((short) (235 + rowTypes[r])), new Integer(counts[rowTypes[r]] + alarm),
                    new Integer(rowTimes[r]) }), 24, y + 4);
            if (!plan && r == 0 && lastAction != -1) {
                int work = workTime(MainCanvas.units[lastAction]) * 1000;
                // Bar length is the fraction done times gameWidth - 28: work 2000, workLeft 500,
                // width 176 gives 1500 * 148 / 2000 = 111 pixels, drawn in 8-pixel pieces.
                int done = Math.max(0, work - workLeft) * (gameWidth - 28) / work;
                for (int x = 0; x < done; x += spriteSizes[10][2]) {
                    Renderer.drawSprite(g, (byte) 10, 0, 24 + x, y + 14);
                }
            }
        }
        // The crew may have shrunk since the last selection.
        if (selected >= crew.size()) {
            selected = 0;
        }
        int crewY = statusY - spriteSizes[12][3] - 12;
        for (int i = 0; i < crew.size(); i++) {
            Unit unit = (Unit) crew.elementAt(i);
            // Portraits are 24 wide with 8 pixels between them.
            int x = 4 + i * (spriteSizes[12][2] + 8);
            Renderer.drawSprite(g, plan ? (byte) 14 : (byte) 12, unit.index, x, crewY);
            if (!plan && i == selected) {
                Renderer.drawShadedBox(g, x - 2, crewY - 2, spriteSizes[12][2] + 4, spriteSizes[12][3] + 4, true,
                        -1, 0xFFFFFF, 0xFFFFFF);
            }
            // Marks the member at work.
            if (unit.index == lastAction) {
                Renderer.drawText(g, Renderer.getText((short) 170), x, crewY + spriteSizes[12][3] + 1);
            }
        }
        if (selected < crew.size()) {
            // The selected member's name is text 41 + its index.
            Renderer.drawText(g, Renderer.getText((short) (41 + ((Unit) crew.elementAt(selected)).index)), 4,
                    crewY - 11);
        }
        if (gameState == 0) {
            short[] text = Renderer.getText((short) 166);
            Renderer.drawBox(g, 0, (gameHeight >> 1) - 8, gameWidth, 17, true, 0x63767B);
            // Centres the banner by the 7-pixel glyph advance.
            Renderer.drawText(g, text, gameWidth - text.length * 7 >> 1, (gameHeight >> 1) - 4);
        }
        if (plan) {
            // The soft key button sits left in the plan and right in the job.
            ListScreen.drawSoftKeyButton(g, 2, statusY + ListScreen.centerOffset, 1, 4);
        } else {
            ListScreen.drawSoftKeyButton(g, gameWidth - spriteSizes[38][2] - 2, statusY + ListScreen.centerOffset,
                    1, 5);
        }
    }

    public static void paintBoard(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
