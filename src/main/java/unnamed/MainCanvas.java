/*
 * Runs the game screen as one MIDP canvas whose state is held almost entirely in static fields. A
 * thread started in startGameThread calls tick and then renderFrame about every 60 ms. tick
 * advances the animation counters and calls the update routine for the current state: 0 startup, 1
 * board (delegated to Game), 3 planning map, 4 high scores. paintState paints the same states and
 * draws ListScreen menus as state 2. Every menu opens through showDialog, showMenu or
 * showFullDialog, which fill ListScreen fields and call commitMenu to remember prevState;
 * applyPendingState later hands the chosen result to the handler for that prevState. Slow work is
 * deferred through pendingTransition, which runs only after its wait message has been painted, and
 * through pendingAction, which updateView turns into a dialog on the next tick.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends BaseCanvas
        implements Layout, CommandListener, Runnable {
    /**
     * When true, refreshCommands attaches LCDUI Command objects and initialize registers this
     * canvas as their listener; when false, soft keys are read only through the raw key codes in
     * keyToAction.
     */
    public static boolean commandsEnabled;
    /**
     * One row per card, in the order drawSlotGrid lays them out: [0] is the price checked against
     * funds, [1] the slot cost charged to a unit's usedSlots, and [2] the frame of sprite 8 drawn
     * in the grid cell. Card type codes reach these rows through toCardIndex.
     */
    public static final short[][] cardData;
    /**
     * The number of rows in the card grid at six cards per row; 12 cards give 2 rows.
     */
    private static final int slotRows;
    /**
     * Map navigation, indexed [cursor][direction] over the nine map spots, with direction 0 left,
     * 1 right, 2 up and 3 down as handleAction passes them. Each entry is the spot the cursor
     * moves to.
     */
    private static final byte[][] navTable;
    /**
     * Used by moveCursor when unit spots 3 to 6 are unavailable: rows 0 to 3 belong to spots 3 to
     * 6 and give the same spot for every direction. The cursor therefore stays on the blocked spot
     * and the recursive move continues past it in the same direction.
     */
    private static final byte[][] navFallback;
    /**
     * The retries still allowed in the current level. Only modes above 0 show and spend them, and
     * advanceLevel refills them to 3 for modes below 2.
     */
    public static byte rerollsLeft;
    /**
     * Screen row of the first high-score entry; showHighScores sets it one text line plus 3 pixels
     * below the title.
     */
    private static int scoreboardRowY;
    private static int scoreboardY;
    public static boolean hintVisible;
    private static MainCanvas instance;
    /**
     * The scrolling text line as glyph codes. Layout code treats each glyph as 7 pixels wide and
     * text as 9 pixels high.
     */
    public static short[] popupText;
    /**
     * Controls scrolling in updatePopup: -2 holds the text still until idleTicks passes 3, -1
     * scrolls once until the text end is inside the box and then stops, and a positive value is
     * the number of full passes before the popup clears itself.
     */
    public static byte popupLife;
    private static int popupWidth;
    private static int popupX;
    /**
     * X of the first glyph of popupText. updatePopup lowers it by one pixel per tick, and
     * drawBubbleAt clamps it to the right edge of the box.
     */
    public static int popupScroll;
    private static int popupY;
    /**
     * The cursor sprite position drawn by paintFrame. updateView eases it toward
     * panTargetX/panTargetY, and several checks wait for the two pairs to match before drawing
     * hints or popups.
     */
    public static int panX;
    public static int panTargetX;
    public static int panY;
    public static int panTargetY;
    /**
     * Column and row of the highlighted cell in the card grid while placementMode is on;
     * moveCursor wraps both.
     */
    private static int cursorColumn;
    private static int cursorRow;
    /**
     * The unit whose cards the grid edits. moveCursor sets it from the map spot, and the
     * team-removal dialog sets it to the chosen member.
     */
    public static Unit selectedUnit;
    private static int scoreColumn;
    /**
     * Sleep time left in the current frame after tick and renderFrame; run keeps it at 1 ms or
     * more.
     */
    public long frameDelay;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * A message or step queued for updateView: -1 means nothing is queued, 2 shows a tip and then
     * chains to 9, 9 shows the briefing, and 150 to 165 show their dialogs. setLevel and other
     * code set it.
     */
    public static short pendingAction;
    /**
     * Format arguments for the dialog that updateView opens for pendingAction 150, 151 or 152.
     */
    public static Object[] messageArgs;
    /**
     * Position 0 to 11 inside the 500 ms animation cycle that tick computes.
     */
    public static byte animFrame;
    /**
     * Chosen in the mode menu as -1, 0, 1 or 2. Mode -1 starts at level 1 with 50 funds, stops
     * after level 6 and shows tips and spot hints; the other modes start at level 7 with 4000.
     * Modes above 0 show and spend rerolls.
     */
    public static byte gameMode;
    private static Image splashImage;
    public static boolean popupVisible;
    /**
     * True while the card grid is being edited for selectedUnit. In this mode, key handling,
     * cursor moves and popups act on the grid instead of the map.
     */
    public static boolean placementMode;
    /**
     * Set while paintFrame or paintScores draws; run skips its tick while this flag is set.
     */
    public static boolean drawing;
    private static int hintWidth;
    private static int hintX;
    private static int hintY;
    /**
     * Counted once per animation cycle in updateView and reset by showSlotInfo. A held grid popup
     * starts scrolling once it exceeds 3.
     */
    private static int idleTicks;
    /**
     * Screen origin of the first grid cell, and the horizontal and vertical gaps between cells.
     * drawSlotGrid computes them, and moveCursor uses them to place the cursor over a cell.
     */
    private static int gridX;
    private static int gridY;
    private static int gridRowGap;
    private static int gridColumnGap;
    /**
     * Card type shown in each grid cell, indexed [column][row]; 116 marks an empty cell.
     * drawSlotGrid rebuilds it on every grid draw.
     */
    private static final byte[][] slotGrid;
    /**
     * The key last pressed, cleared to 999999 once it has been handled or released. The score
     * screen's auto-repeat depends on it staying set while the key is held.
     */
    public static int pressedKey;
    public static int pendingKey;
    public static Command selectCommand;
    /**
     * Set outside this class; read here to exit the app and to reach the Display during the score
     * upload.
     */
    public static GameMidlet midlet;
    /**
     * Top-left corner of the map sprite. updateStartup computes it once and adds it to every
     * Layout position.
     */
    public static int boardX;
    public static int boardY;
    /**
     * 1-based level number; level data is read as Game.levelStats[currentLevel - 1]. A value of -1
     * makes the next setLevel count as a change, so data is reloaded even for the same number.
     */
    public static byte currentLevel;
    public static int funds;
    public static boolean running;
    private static byte lastFrameIndex;
    /**
     * Copy of selectedUnit.cards made when the grid opens; resetSelection compares against it on
     * exit.
     */
    private static final byte[] cardsOnEntry;
    /**
     * Funds at the start of the current level, restored by restoreSnapshot when the level is
     * retried.
     */
    public static int savedFunds;
    public static boolean onlineScores;
    /**
     * Flags saved as record 1 of the "option" store, one byte each. Entries 0 and 1 hold the sound
     * and vibration settings, other entries are once-only tip flags read by showTip, and 7 +
     * cursor marks each map spot's hint as read.
     */
    public static final boolean[] unlocked;
    private static boolean firstRun;
    private static int hintLineWidth;
    private static int hintLineX;
    private static int hintLineY;
    /**
     * Five units: units[0] sits at map spot 2, and units 1 to 4 sit at spots 3 to 6. initialize
     * creates them during startup phase 22.
     */
    public static final Unit[] units;
    private static byte activeUnitIndex;
    /**
     * Units in this vector disappear from their map spot and cannot be selected. offerBail lists
     * them with a price, and savedTeam is the copy that restoreSnapshot puts back and that screens
     * 11 and 31 compare against.
     */
    public static final Vector team;
    public static final Vector savedTeam;
    /**
     * Repaint flags: needsRedraw redraws the card grid, needsRebuild redraws the map background
     * and top bar into Game.screenImage, needsPaint redraws the board image, and needsScoreRefresh
     * redraws the static part of the score table.
     */
    public static boolean needsRedraw;
    public static boolean needsRebuild;
    public static boolean needsPaint;
    public static boolean needsScoreRefresh;
    /**
     * Set while loadLevelImages swaps image sets, so paintState draws nothing with half-loaded
     * images.
     */
    public static boolean suspended;
    private static int intelIndex;
    public static Command backCommand;
    private static boolean threadRunning;
    public static byte prevState;
    public static Options sound;
    private static boolean pendingDraw;
    /**
     * Screen state: -2 before the first start, -1 paused or stopped, 0 startup and main-menu
     * background, 1 board, 2 ListScreen menu, 3 planning map, 4 high scores.
     */
    public static byte state = -2;
    /**
     * The state that was active when pause or stopGame ran; startGameThread restores it.
     */
    private static byte lastState = -1;
    /**
     * Work that runs after a wait message: 1 shows the plan, 2 starts the job, 3 resumes the
     * planning view, 4 uploads scores. drawMessageBar paints the message and arms pendingDraw, and
     * runPendingTransition performs the work on the following tick.
     */
    public static byte pendingTransition;
    private static Thread thread;
    public static byte blinkTick;
    public static int frameTimer;
    public static byte animStep;
    /**
     * Startup step. paintStartup handles phase 0, the odd phases 7 to 23 and phase 25;
     * updateStartup handles the rest. Loading and painting therefore alternate, and each side
     * advances the phase.
     */
    private static byte phase;
    public static boolean hasSavedGame;
    /**
     * -1 shows the score table read-only; 0 or more is the row whose name is being typed. A caller
     * sets it to 0 to ask showHighScores to look for a new entry.
     */
    public static int scoreRow;
    /**
     * Element 0 holds a short[][] of five names as glyph arrays, and element 1 an int[] of five
     * scores, best first.
     */
    private static Vector highScores;
    public static byte frameCounter;
    /**
     * Current map spot 0 to 8. It indexes navTable, the rows of Layout.positions and the per-spot
     * hint flags.
     */
    public static byte cursor;

    static {
        needsRebuild = true;
        needsScoreRefresh = true;
        // 999999 marks "no key"
        pressedKey = 999999;
        pendingKey = 999999;
        highScores = new Vector();
        onlineScores = false;
        navTable = new byte[][]{{7, 2, 8, 3}, {8, 8, 6, 7}, {0, 7, 8, 4}, {0, 4, 0, 8}, {3, 5, 2, 8},
                {4, 6, 2, 1}, {5, 7, 7, 1}, {2, 0, 1, 6}, {1, 1, 3, 0}};
        navFallback = new byte[][]{{3, 3, 3, 3}, {4, 4, 4, 4}, {5, 5, 5, 5}, {6, 6, 6, 6}};
        // Both values are still 0 here; updateStartup sets the real target in phase 10 once
        // positions are known.
        panTargetX = panX;
        panTargetY = panY;
        units = new Unit[5];
        team = new Vector();
        savedTeam = new Vector();
        currentLevel = -1;
        cardData = new short[][]{{300, 1, 0}, {500, 1, 1}, {800, 2, 2}, {700, 1, 3}, {1200, 2, 4}, {1500, 3, 5},
                {900, 1, 6}, {1100, 2, 7}, {2000, 3, 8}, {1500, 2, 9}, {1000, 1, 10}, {2500, 2, 11}};
        // Integer division, so a card count that is not a multiple of six would leave its last
        // cards outside slotGrid's rows.
        slotRows = cardData.length / 6;
        slotGrid = new byte[6][slotRows];
        funds = 4000;
        savedFunds = 4000;
        rerollsLeft = 3;
        cardsOnEntry = new byte[3];
        phase = 0;
        pendingTransition = 0;
        // Sixteen entries, enough for the spot-hint flags 7 + cursor with cursor up to 8. Entry 2
        // starts set, so showTip only shows tip 2 when forced.
        unlocked = new boolean[]{false, false, true, false, false, false, false, false, false, false, false, false,
                false, false, false, false};
    }

    /**
     * The MIDP platform calls this when the canvas leaves the screen; pausing stops the thread and
     * the music until showNotify restarts them.
     */
    public final void hideNotify() {
        pause();
    }

    /**
     * Called once per frame change from tick. It moves the text one pixel left per call and wraps
     * it back to the right edge once its end, popupScroll + length * 7, has passed popupX.
     * popupLife decides whether it holds, stops or counts down passes. Example: 10 glyphs in a box
     * from x 20 to 120 wrap once popupScroll drops below -50.
     */
    private static void updatePopup() {
        if (popupText == null || (!popupVisible && !placementMode)) {
            return;
        }
        if (popupLife == -2 && idleTicks > 3) {
            popupLife = -1;
        }
        // A -1 popup stops as soon as the whole text fits, so text that already fits never moves.
        if (popupLife == -1 && popupScroll + popupText.length * 7 < popupX + popupWidth) {
            return;
        }
        if (popupLife > -2) {
            popupScroll--;
        }
        if (popupScroll + popupText.length * 7 < popupX) {
            popupScroll = popupX + popupWidth;
            if (popupLife > -1) {
                popupLife--;
                if (popupLife <= 0) {
                    popupText = null;
                    popupVisible = false;
                }
            }
        }
    }

    /**
     * Runs when a ListScreen menu closes. The handler chosen by the state the menu was opened from
     * returns true if it opened another screen itself. Otherwise, if it left state unchanged, the
     * code returns to that earlier state. The read-only and hidden flags are cleared first so they
     * cannot carry over into the next menu.
     */
    public static void applyPendingState() {
        boolean consumed = false;
        byte previousState = state;
        ListScreen.readOnly = false;
        ListScreen.hidden = false;
        if (prevState == 1) {
            consumed = Game.answerJobDialog();
        } else if (prevState == 0) {
            consumed = handleHomeSelection();
        } else if (prevState == 3) {
            consumed = handleMenuSelection();
        }
        if (!consumed && state == previousState) {
            state = prevState;
        }
        instance.refreshCommands();
        pressedKey = 999999;
        System.gc();
    }

    /**
     * Leaves card placement and points the cursor back at its map spot. The unit is unequipped
     * only when a slot that held a card at entry now holds something else. Example: entry {104,
     * 116, 116} and exit {104, 105, 116} leave the unit equipped, while exit {105, 116, 116} calls
     * unequip.
     */
    private static void resetSelection() {
        popupText = null;
        placementMode = false;
        needsRebuild = true;
        panTargetX = Layout.positions[cursor][0];
        panTargetY = Layout.positions[cursor][1];
        int changed = 0;
        for (int i = 0; i < cardsOnEntry.length; i++) {
            if (cardsOnEntry[i] != 116 && cardsOnEntry[i] != selectedUnit.cards[i]) {
                changed = 1;
                break;
            }
        }
        if (changed != 0) {
            selectedUnit.unequip();
        }
    }

    /**
     * Eight MIDI tracks, which sound.play addresses by their position 0 to 7 in this array.
     */
    private static void initSound() {
        sound = new Options(new String[] { "/0.mid", "/1.mid", "/2.mid", "/3.mid", "/4.mid",
                "/5.mid", "/6.mid", "/7.mid" });
        sound.setContentType(soundType);
    }

    /**
     * Drawn at the bottom left, 12 pixels above the screen edge: text 260 at x 3 and the count at
     * x 10.
     */
    private static void drawRerolls(Graphics g) {
        if (gameMode <= 0) {
            return;
        }
        int y = screenHeight - 9 - 3;
        Renderer.drawText(g, Renderer.getText((short) 260), 3, y);
        Renderer.drawString(g, String.valueOf(rerollsLeft), 10, y);
    }

    private static void drawPopup(Graphics g) {
        // Map popups show only after the cursor has settled, while board popups (state 1) show at
        // any time; drawing is clipped to the popup box.
        if (popupText != null && (panX == panTargetX && panY == panTargetY || state == 1)
                && (popupVisible || placementMode)) {
            Renderer.drawClippedText(g, popupText, popupScroll, popupY, popupX, popupX + popupWidth);
        }
    }

    /**
     * Draws a speech bubble for the point (x, y): three trail sprites, 17, 16 and 15, each halfway
     * closer to the screen's horizontal centre and 14 pixels further up or down, then a bar of
     * seven sprite-18 tiles with sprite-3 caps. The bar's bounds become the popup box, so popup
     * text scrolls inside it. Example: x 20 on a 176-wide screen gives trail x values 54, 71 and
     * 79.
     */
    public static void drawBubbleAt(Graphics g, int x, int y, boolean animatedOnly) {
        int originX;
        int originY;

        if (!popupVisible) {
            return;
        }
        // With animatedOnly set, the bubble follows only a cursor that has reached its target, so
        // it never trails a moving cursor.
        if (animatedOnly && (x != panTargetX || y != panTargetY)) {
            return;
        }
        if (popupText == null) {
            return;
        }
        // The bubble opens downward for points in the top 60 pixels and upward elsewhere, keeping
        // it on screen.
        int dy = y > 60 ? -14 : 14;
        for (int i = 2; i > -1; i--) {
            x += (screenWidth >> 1) - x >> 1;
            y += dy;
            Renderer.drawSprite(g, (byte) (15 + i), 0, x - (Layout.spriteSizes[15 + i][2] >> 1), y - (Layout.spriteSizes[15 + i][3] >> 1));
        }
        originY = y + (dy - (Layout.spriteSizes[3][3] >> 1));
        originX = (screenWidth >> 1) - (7 * Layout.spriteSizes[18][2] >> 1);
        popupX = originX;
        popupY = originY + (Layout.spriteSizes[3][3] - 9 >> 1);
        popupWidth = 7 * Layout.spriteSizes[18][2];
        // The box can move between frames, so the scroll position is pulled back to its new right
        // edge.
        if (popupScroll > popupX + popupWidth) {
            popupScroll = popupX + popupWidth;
        }
        Renderer.drawSprite(g, (byte) 3, 0, originX - (Layout.spriteSizes[3][2] >> 1), originY);
        Renderer.drawSprite(g, (byte) 3, 0, originX + 7 * Layout.spriteSizes[18][2] - (Layout.spriteSizes[3][2] >> 1), originY);
        for (int j = 0; j < 7; j++) {
            Renderer.drawSprite(g, (byte) 18, 0, originX, originY);
            originX += Layout.spriteSizes[18][2];
        }
    }

    private static void drawCursorHint(Graphics g) {
        // blinkTick runs from 1 to 24, so the button shows during half of each cycle and only
        // while the cursor is at rest outside the grid.
        if (hintVisible && !placementMode && panX == panTargetX && panY == panTargetY && blinkTick > 12) {
            ListScreen.drawSoftKeyButton(g, Game.gameWidth - Layout.spriteSizes[38][2] - 2, screenHeight - Layout.spriteSizes[9][3] + ListScreen.centerOffset, 2, 5);
        }
    }

    /**
     * Phase 25 makes the startup painter draw the menu background behind the dialog; screen type
     * 21 returns to the home menu when the dialog closes.
     */
    private static void showIntro() {
        phase = 25;
        showDialog((byte) 21, new byte[] { 5, 0 }, (short) 1, null, new short[] { 126 }, (short) 210);
    }

    /**
     * Lays out and draws the card grid into the screen buffer, one cell per cardData row, six per
     * row. It also rebuilds slotGrid, adds an info row when it fits, and puts the cursor over the
     * current cell. Example: on a 176×208 screen both gaps are 2 pixels.
     */
    private static void drawSlotGrid(Graphics g) {
        gridRowGap = screenHeight < 111 ? 0 : (screenHeight < 161 ? 1 : (screenHeight < 221 ? 2 : 3));
        gridColumnGap = screenWidth < 121 ? -1 : (screenWidth < 133 ? 0 : (screenWidth < 180 ? 2 : 3));
        int totalWidth = 6 * (Layout.spriteSizes[26][2] + gridColumnGap) + 6 + 2 + gridColumnGap;
        int totalHeight = 11 + (gridRowGap << 1) + 6 + 2 + gridRowGap
                + (Layout.spriteSizes[26][3] * cardData.length / 6);
        // The info row of soft-key buttons is added only when the space between the top bar and
        // the bottom sprite-9 strip is taller than the grid.
        int showInfo = screenHeight - Layout.spriteSizes[9][3] - Layout.spriteSizes[28][3] > totalHeight ? 1 : 0;
        totalHeight += showInfo != 0 ? (Layout.spriteSizes[38][3] + gridRowGap) : 0;
        int startX = (screenWidth >> 1) - (totalWidth >> 1);
        int startY = (screenHeight + Layout.spriteSizes[28][3] - Layout.spriteSizes[24][3] >> 1) - (totalHeight >> 1);
        gridX = startX + gridColumnGap + 3 + 1;
        gridY = startY + gridRowGap + 3 + 1 + 11;
        hintX = startX + 3 + 2;
        hintY = startY + 3 + 1;
        hintWidth = totalWidth - 8;
        int column = 0;
        int row = 0;
        ListScreen.drawFrame(g, startX, startY, totalWidth, totalHeight, 3, 11, true);
        // 116 marks an empty slot
        for (int r = 0; r < slotRows; r++) {
            for (int c = 0; c < 6; c++) {
                slotGrid[c][r] = 116;
            }
        }
        for (byte i = 0; i < cardData.length; i++) {
            byte cardIndex = (byte) Game.cardTypeAt(i);
            slotGrid[column][row] = cardIndex;
            int cellX = gridX + column * (Layout.spriteSizes[26][2] + gridColumnGap);
            int cellY = gridY + row * (Layout.spriteSizes[26][3] + gridRowGap);
            Renderer.drawSprite(g, (byte) 26, 0, cellX, cellY);
            Renderer.drawSprite(g, (byte) 8, cardData[i][2], cellX + 2, cellY + 2);
            // A card already held by the unit gets the sprite-39 frame. Otherwise sprite 41 is
            // drawn over it when its price exceeds funds or the level's column 13 + card index is
            // 0.
            if (selectedUnit.cards[0] != cardIndex && selectedUnit.cards[1] != cardIndex
                    && selectedUnit.cards[2] != cardIndex) {
                if (cardData[i][0] > funds
                        || Game.levelStats[currentLevel - 1][13 + toCardIndex(cardIndex)] == 0) {
                    Renderer.drawSprite(g, (byte) 41, 0, cellX + 2, cellY + 2);
                }
            } else {
                Renderer.drawSprite(g, (byte) 39, 0, cellX, cellY);
            }
            if (column >= 5) {
                row++;
                column = 0;
            } else {
                column++;
            }
        }
        if (showInfo != 0) {
            int rowY = gridY + row * (Layout.spriteSizes[26][3] + gridRowGap);
            int iconRightX = startX + totalWidth - 3 - 1 - Layout.spriteSizes[38][2] - gridColumnGap;
            int iconMidX = gridX + (iconRightX - gridX >> 1);
            ListScreen.drawSoftKeyButton(g, gridX, rowY, 1, 4);
            ListScreen.drawSoftKeyButton(g, iconRightX, rowY, 2, 5);
            Renderer.drawSprite(g, (byte) 38, 0, iconMidX, rowY);
            Renderer.drawSprite(
                    g,
                    (byte) 43,
                    Renderer.getText((short) 241)[0],
                    iconMidX + (Layout.spriteSizes[38][2] >> 1) - (Layout.spriteSizes[43][2] >> 1),
                    rowY + (Layout.spriteSizes[38][3] >> 1) - (Layout.spriteSizes[43][3] >> 1));
        }
        drawStatusBar(Game.screenGraphics);
        // Places the cursor over the cell's centre; showSlotInfo then shows that card's text.
        panTargetX = gridX + cursorColumn * (Layout.spriteSizes[26][2] + gridColumnGap)
                + (Layout.spriteSizes[26][2] >> 1);
        panTargetY = gridY + cursorRow * (Layout.spriteSizes[26][3] + gridRowGap)
                + (Layout.spriteSizes[26][3] >> 1);
        showSlotInfo();
    }

    /**
     * Draws the wait box while a transition is queued and arms pendingDraw. The transition's slow
     * work therefore starts only on the tick after a frame that shows the box.
     */
    private static void drawMessageBar(Graphics g) {
        if (pendingTransition == 0) {
            return;
        }
        short[] text = Renderer.getText((short) 130);
        int width = text.length * 7;
        int x = (screenWidth >> 1) - (width >> 1);
        int y = (screenHeight >> 1) - 4;
        Renderer.drawBox(g, x - 8, y - 4, width + 16, 17, true, 11665470);
        Renderer.drawText(g, text, x, y);
        pendingDraw = true;
    }

    /**
     * With a splash image loaded, the image is centred horizontally and either centred vertically
     * (wide) or placed at the top, and any Game.screenImage is drawn from the top-right corner
     * (anchor TOP|RIGHT). Without one, the screen is filled grey and screenImage is centred.
     */
    private static void drawSplash(Graphics g, boolean wide) {
        if (splashImage != null) {
            if (wide) {
                g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                        screenHeight - splashImage.getHeight() >> 1, 0);
            } else {
                g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, 0, 20);
            }
            if (Game.screenImage != null) {
                g.drawImage(Game.screenImage, screenWidth, 0, 24);
            }
            return;
        }
        g.setColor(192, 192, 192);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (Game.screenImage != null) {
            g.drawImage(Game.screenImage, screenWidth >> 1, screenHeight >> 1, 3);
        }
    }

    /**
     * Composes the planning view into Game.screenImage in layers, each guarded by its dirty flag,
     * and then copies the buffer to g. The background layer also sets the screen positions of
     * spots 8 and 1 from the top-bar corner sprites.
     */
    private static void drawMap(Graphics g) {
        if (needsRebuild) {
            int index = 0;
            Renderer.drawSprite(Game.screenGraphics, (byte) 7, 0, boardX, boardY);
            for (int i = 1; i < 5; i++) {
                // A unit's spot sprite is drawn only while it is not in team and the level enables
                // it in column 6 + i; active units get the sprite-39 marker below their spot.
                if (!team.contains(units[i]) && Game.levelStats[currentLevel - 1][6 + i] == 1) {
                    Renderer.drawSprite(Game.screenGraphics, (byte) (34 + i - 1), 0,
                            Layout.altPositions[i][0], Layout.altPositions[i][1]);
                }
                if (Game.activeUnits.contains(units[i])) {
                    Renderer.drawSprite(
                            Game.screenGraphics,
                            (byte) 39,
                            0,
                            Layout.positions[2 + i][0] - (Layout.spriteSizes[39][2] >> 1),
                            Layout.positions[2 + i][1]);
                }
            }
            Renderer.drawSprite(Game.screenGraphics, (byte) 29, 0, 0, 0);
            Layout.positions[8][0] = Layout.spriteSizes[29][2] >> 1;
            Layout.positions[8][1] = Layout.spriteSizes[29][3] >> 1;
            // The top bar is tiled with sprite 28 between the left cap 29 and the right cap 30.
            for (int x = Layout.spriteSizes[29][2]; x < screenWidth - Layout.spriteSizes[30][2]; x += Layout.spriteSizes[28][2]) {
                Renderer.drawSprite(Game.screenGraphics, (byte) 28, 0, x, 0);
            }
            Renderer.drawSprite(Game.screenGraphics, (byte) 30, 0, screenWidth - Layout.spriteSizes[30][2], 0);
            Layout.positions[1][0] = screenWidth - (Layout.spriteSizes[30][2] >> 1);
            Layout.positions[1][1] = Layout.spriteSizes[30][3] >> 1;
            drawStatusBar(Game.screenGraphics);
            drawRerolls(Game.screenGraphics);
            needsPaint = true;
        }
        needsRebuild = false;
        if (needsRedraw) {
            drawSlotGrid(Game.screenGraphics);
        }
        needsRedraw = false;
        // The board image is drawn only with the cursor on spots 2 to 6, the unit spots, and it
        // shows selectedUnit.
        if (needsPaint
                && (cursor == 3 || cursor == 4 || cursor == 5 || cursor == 6
                        || cursor == 2)) {
            Game.activeUnit = selectedUnit;
            Game.drawBoardImage(Game.screenGraphics, true);
            needsPaint = false;
        }
        g.drawImage(Game.screenImage, 0, 0, 0);
    }

    /**
     * Draws the funds counter in the top bar: one sprite-31 frame at the left and, if there is
     * room, a second at the right. The gap between them is filled right to left with sprite-32
     * tiles, and the number is right-aligned against the last frame. Example: funds 4000 is 4
     * glyphs, so it starts 28 pixels left of that edge.
     */
    private static void drawStatusBar(Graphics g) {
        short[] text = Renderer.encodeText(String.valueOf(funds));
        int textLength = text.length * 7;
        int leftX = Layout.spriteSizes[29][2] + 2;
        int rightX = screenWidth - Layout.spriteSizes[30][2] - 2 - Layout.spriteSizes[31][2];
        // Centres the sprite-32 strip vertically inside the sprite-28 bar height.
        int spriteY = Layout.spriteSizes[28][3] - Layout.spriteSizes[32][3] - 1 >> 1;
        int rightEndX = leftX + Layout.spriteSizes[31][2] - 1;
        int textY = spriteY + (Layout.spriteSizes[32][3] - 9 >> 1);
        Renderer.drawSprite(Game.screenGraphics, (byte) 31, 0, leftX, spriteY);
        if (leftX + 1 < rightX) {
            boolean separated = rightX - leftX > Layout.spriteSizes[31][2];
            Renderer.drawSprite(Game.screenGraphics, (byte) 31, 0, rightX, spriteY);
            Renderer.drawSprite(Game.screenGraphics, (byte) 32, 0, rightX, spriteY);
            rightEndX = rightX + Layout.spriteSizes[31][2] - 1;
            for (int x = rightX - Layout.spriteSizes[32][2];
                    x > Layout.spriteSizes[29][2] + 2; x -= Layout.spriteSizes[32][2]) {
                Renderer.drawSprite(Game.screenGraphics, (byte) 32, 0, x, spriteY);
            }
            if (separated) {
                Renderer.drawSprite(Game.screenGraphics, (byte) 33, 0,
                        Layout.spriteSizes[29][2] + 4, textY);
            }
        }
        Renderer.drawText(g, text, rightEndX - textLength, textY + 1);
    }

    /**
     * Card type codes start at 104, so 104 gives row 0 and 115 gives row 11 of cardData.
     */
    public static byte toCardIndex(byte cardType) {
        return (byte) (cardType - 104);
    }

    /**
     * The scroll starts at the right edge, so new text enters from the right.
     */
    private static void showPopup(short[] text, int x, int y, int width, int life) {
        popupText = text;
        popupX = x;
        popupY = y;
        popupWidth = width;
        popupLife = (byte) life;
        popupScroll = popupX + popupWidth;
    }

    /**
     * Draws one startup step per call. Phase 0 reads the screen size into both this class and
     * Game. Odd phases 7 to 23 grow a progress bar by one ninth per step, from (7 - 6) >> 1 = 0 at
     * phase 7 to 8/9 at phase 23. Phase 25 draws the board and the menu background behind the home
     * menu. Phases 2, 3 and 5 repaint the splash without advancing.
     */
    public final void paintStartup(Graphics g) {
        switch (phase) {
            case 0:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 500, 500);
                screenWidth = Game.gameWidth = getWidth();
                screenHeight = Game.gameHeight = getHeight();
                phase++;
                break;

            case 2:
                if (splashImage == null) {
                    return;
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawSplash(g, true);
                return;

            case 3:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawSplash(g, true);
                return;

            case 5:
                drawSplash(g, false);
                return;

            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 21:
            case 23:
                g.setColor(0xFFFFFF);
                Renderer.drawBox(g, 0, screenHeight - 4, (phase - 6 >> 1) * screenWidth / 9, 4, true, 11665470);
                phase++;
                break;

            case 25:
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                Renderer.drawSprite(g, (byte) 7, 0, boardX, boardY);
                ListScreen.drawBackground(g);
                phase++;
                break;
        }
    }

    /**
     * pendingKey is cleared so no stored key survives once a caller translates a key itself.
     */
    public final int translateKey(int keyCode) {
        pendingKey = 999999;
        return keyToAction(keyCode);
    }

    /**
     * Routes a press by state. Startup uses it only to skip splashes, the board passes it to Game
     * and ends the job if Game.gameState has dropped to 0, menus go to ListScreen and the map to
     * handleAction. State 4 falls through the empty case to the score editor, and other states
     * ignore the key.
     */
    public final void keyPressed(int keyCode) {
        pressedKey = keyCode;
        switch (state) {
            default: {
                return;
            }
            case 0: {
                consumeKey();
                return;
            }
            case 1:
                Game.onKeyPress();
                if (Game.gameState == 0) {
                    Game.endJob();
                }
                return;
            case 2:
                ListScreen.processKey();
                return;
            case 3:
                handleAction();
                return;
            case 4:
        }
        handleHighScoreKey();
    }

    /**
     * Only the splash waits in phases 2 and 5 react, by moving to the next phase; the key is
     * consumed in every phase.
     */
    private static void consumeKey() {
        if (pressedKey == 999999) {
            return;
        }
        pressedKey = 999999;
        switch (phase) {
            case 2:
            case 5:
                phase++;
                break;
        }
    }

    /**
     * Handles one map or grid key. Directions move the cursor, fire acts on the spot or card under
     * it, the left soft key closes the grid or opens the pause menu, and the right soft key shows
     * card details or toggles the hint popup. Each early return clears pressedKey itself, because
     * the final clear is skipped.
     */
    private static void handleAction() {
        int act = instance.keyToAction(pressedKey);
        switch (act) {
            case 2:
                moveCursor((byte) 2);
                break;
            case 3:
                moveCursor((byte) 3);
                break;
            case 4:
                moveCursor((byte) 0);
                break;
            case 5:
                moveCursor((byte) 1);
                break;
            case 10:
                // In the grid, fire toggles the card under the cursor. Adding requires enough
                // funds, the card being enabled for the level, and free slot budget; it then fills
                // the first empty of the three card slots and charges price and slot cost.
                // Removing refunds both. When all three slots are full, nothing changes.
                if (placementMode) {
                    byte selectedCard = slotGrid[cursorColumn][cursorRow];
                    if (selectedUnit.cards[0] != selectedCard && selectedUnit.cards[1] != selectedCard
                            && selectedUnit.cards[2] != selectedCard) {
                        if (cardData[toCardIndex(selectedCard)][0] > funds) {
                            showDialog((byte) 0, null, (short) 181, new Object[] {
                                    new Integer(cardData[toCardIndex(selectedCard)][0]), new Integer(funds) },
                                    new short[] { 126 }, (short) 136);
                            pressedKey = 999999;
                            needsRedraw = true;
                            needsPaint = true;
                            return;
                        }
                        if (Game.levelStats[currentLevel - 1][13 + toCardIndex(selectedCard)] == 0) {
                            showDialog((byte) 0, null, (short) 182, null, new short[] { 126 }, (short) 136);
                            pressedKey = 999999;
                            needsRedraw = true;
                            needsPaint = true;
                            return;
                        }
                        // Remaining budget is the unit's limit from Game.budgetTable minus slots
                        // already used. Example: limit 3 with 2 used leaves 1, so a cost-2 card
                        // opens message 187; with 0 left, message 188 opens instead.
                        int budget = Game.budgetTable[activeUnitIndex][0] - selectedUnit.usedSlots;
                        if (cardData[toCardIndex(selectedCard)][1] > budget) {
                            showDialog((byte) 0, null, budget == 0 ? (short) 188 : (short) 187, new Object[] {
                                    new Integer(cardData[toCardIndex(selectedCard)][1]),
                                    new Short((short) (41 + activeUnitIndex)), new Integer(budget) },
                                    new short[] { 126 }, (short) 136);
                            pressedKey = 999999;
                            needsRedraw = true;
                            needsPaint = true;
                            return;
                        }
                        for (int i = 0; i < 3; i++) {
                            if (selectedUnit.cards[i] == 116) {
                                selectedUnit.cards[i] = selectedCard;
                                funds -= cardData[toCardIndex(selectedCard)][0];
                                selectedUnit.usedSlots += cardData[toCardIndex(selectedCard)][1];
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < 3; i++) {
                            if (selectedUnit.cards[i] == selectedCard) {
                                selectedUnit.cards[i] = 116;
                                funds += cardData[toCardIndex(selectedCard)][0];
                                selectedUnit.usedSlots -= cardData[toCardIndex(selectedCard)][1];
                                break;
                            }
                        }
                    }
                    needsRedraw = true;
                    needsPaint = true;
                    break;
                }
                switch (cursor) {
                    case 0: {
                        // The spot-0 menu holds up to four items: 220 only when team has members,
                        // 217 always, 218 while Game.reserve is positive, and 219 on level 5 or
                        // above 6. The array is then cut to the items actually added.
                        short[] menuItems = new short[4];
                        int itemCount = 0;
                        if (!team.isEmpty()) {
                            menuItems[itemCount++] = 220;
                        }
                        menuItems[itemCount++] = 217;
                        if (Game.reserve > 0) {
                            menuItems[itemCount++] = 218;
                        }
                        if (currentLevel > 6 || currentLevel == 5) {
                            menuItems[itemCount++] = 219;
                        }
                        short[] trimmed = new short[itemCount];
                        System.arraycopy(menuItems, 0, trimmed, 0, itemCount);
                        showSimpleMenu((byte) 6, new byte[] { 5, 0 }, trimmed, Renderer.getText((short) 136),
                                (byte) 2);
                        break;
                    }
                    case 1:
                        instance.refreshCommands();
                        pendingTransition = 1;
                        break;
                    case 2:
                        activeUnitIndex = 0;
                        // Before level 6, spot 2 opens message 183; from level 6 on, it opens
                        // units[0]'s menu.
                        if (currentLevel < 6) {
                            showDialog((byte) 0, null, (short) 183, null, new short[] { 126 }, (short) 137);
                        } else {
                            showSimpleMenu((byte) 2, new byte[] { 5, activeUnitIndex }, new short[] { 125, 122 },
                                    Renderer.getText((short) 41), (byte) 2);
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        activeUnitIndex = selectedUnit.index;
                        short[] menuItems;
                        // Active units get items 125, 122 and 123; inactive ones get 124 and 122,
                        // which handleMenuSelection turns into adding the unit.
                        if (Game.activeUnits.contains(selectedUnit)) {
                            menuItems = new short[] { 125, 122, 123 };
                        } else {
                            menuItems = new short[] { 124, 122 };
                        }
                        showSimpleMenu((byte) 2, new byte[] { 5, activeUnitIndex }, menuItems,
                                Renderer.getText((short) (41 + activeUnitIndex)), (byte) 2);
                        break;
                    }
                    case 7:
                        // On level 1 the job cannot start with no active unit; dialog 33 explains
                        // this and then starts the job from handleMenuSelection.
                        if (Game.activeUnits.size() == 0 && currentLevel == 1) {
                            showDialog((byte) 33, null, (short) 149, null, new short[] { 126 }, (short) 136);
                            return;
                        }
                        pendingTransition = 2;
                        instance.refreshCommands();
                        break;
                    case 8:
                        pressedKey = 999999;
                        showPauseMenu();
                        return;
                }
                break;
            default:
                if (act == 12) {
                    if (placementMode) {
                        resetSelection();
                    } else {
                        showPauseMenu();
                    }
                } else if (act == 13) {
                    if (placementMode) {
                        showCardInfo(toCardIndex(slotGrid[cursorColumn][cursorRow]));
                        pressedKey = 999999;
                        return;
                    }
                    popupVisible = !popupVisible;
                    if (!popupVisible) {
                        popupText = null;
                    } else {
                        showCursorHint();
                    }
                }
                // The '*' key (action 0) also closes the grid.
                if (act == 0 && placementMode) {
                    resetSelection();
                }
                break;
        }
        pressedKey = 999999;
    }

    public final void keyReleased(int keyCode) {
        pressedKey = 999999;
    }

    /**
     * Maps a key code to an action number. Soft keys give 12 and 13; the MIDP number-key codes '0'
     * to '9', '*' (42) and '#' (35) come next; the UP, LEFT, FIRE, RIGHT and DOWN game actions map
     * to 2, 4, 10, 5 and 3. Number keys win over game actions, and unmatched keys return the
     * 999999 no-key value.
     */
    public final int keyToAction(int keyCode) {
        int action;
        label76: {
            if (keyCode == leftSoftKey || keyCode == leftSoftKeyAlt) {
                action = 12;
                break label76;
            }
            if (keyCode == rightSoftKey || keyCode == rightSoftKeyAlt) {
                action = 13;
                break label76;
            }
            int gameAction = 0;
            action = 999999;
            // getGameAction may throw for codes the device does not map; gameAction then stays 0
            // and matches nothing.
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception ignored) {
            }
            if (keyCode == 42) {
                action = 0;
            } else if (keyCode == 35) {
                action = 1;
            } else if (keyCode == 48) {
                action = 11;
            } else if (keyCode == 49) {
                action = 6;
            } else if (keyCode == 50) {
                action = 2;
            } else if (keyCode == 51) {
                action = 7;
            } else if (keyCode == 52) {
                action = 4;
            } else if (keyCode == 53) {
                action = 10;
            } else if (keyCode == 54) {
                action = 5;
            } else if (keyCode == 55) {
                action = 8;
            } else if (keyCode == 56) {
                action = 3;
            } else if (keyCode == 57) {
                action = 9;
            } else if (gameAction == 1) {
                action = 2;
            } else if (gameAction == 2) {
                action = 4;
            } else if (gameAction == 8) {
                action = 10;
            } else if (gameAction == 5) {
                action = 5;
            } else if (gameAction == 6) {
                action = 3;
            }
        }
        return action;
    }

    /**
     * Runs the queued transition once drawMessageBar has shown its box. pendingTransition is
     * cleared before each case runs, so the case can queue a new one.
     */
    private static void runPendingTransition() {
        if (!pendingDraw) {
            return;
        }
        pendingDraw = false;
        switch (pendingTransition) {
            // Garbage is collected, with two 10 ms pauses, before Game.showPlan is called.
            case 1: {
                pendingTransition = 0;
                System.gc();
                sleep(10L);
                sleep(10L);
                Game.showPlan();
                return;
            }

            case 2: {
                pendingTransition = 0;
                Game.startJob();
                return;
            }

            case 3:
                pendingTransition = 0;
                instance.resumeGame();
                break;

            case 4:
                pendingTransition = 0;
                // The upload result is not checked: the table reopens read-only from whatever
                // scores are stored afterwards.
                fetchHighScores();
                scoreRow = -1;
                showHighScores();
                break;
        }
    }

    /**
     * Moves play to a level. pendingTransition 3 is set first, so every path, including the two
     * early exits, later resumes the planning view. Mode -1 ends after level 6 with message 165,
     * and any level past 26 gives message 164. Only a real change of level loads its data and
     * resets all units; levels 1 and 7, the first level of each mode, also empty the active and
     * team lists.
     */
    public static void setLevel(byte level) {
        int i;
        int j;

        pendingTransition = 3;
        if (gameMode == -1 && level > 6) {
            pendingAction = 165;
            return;
        }
        if (level > 26) {
            pendingAction = 164;
            return;
        }
        if (currentLevel != level) {
            currentLevel = level;
            Game.loadLevelData(currentLevel);
            if (currentLevel == 1 || currentLevel == 7) {
                Game.activeUnits.removeAllElements();
                team.removeAllElements();
            }
            for (i = 0; i < units.length; i++) {
                units[i].unequipAll();
                units[i].setLocked(false);
                units[i].clearSlots();
                units[i].usedSlots = 0;
            }
            // Level 1 clears every tip flag from index 2 on and queues a tip before the briefing;
            // later levels queue only the briefing.
            if (currentLevel == 1) {
                pendingAction = 2;
                for (j = 2; j < unlocked.length; j++) {
                    unlocked[j] = false;
                }
                Renderer.saveOptions();
            } else {
                pendingAction = 9;
            }
        }
        Game.animStep = 0;
    }

    /**
     * Closes a won level. Rerolls refill for modes below 2, active units and units[0] are freed,
     * and the funds become the new retry snapshot before the next level loads and progress is
     * saved.
     */
    private static void advanceLevel() {
        if (gameMode < 2) {
            rerollsLeft = 3;
        }
        if (Game.activeUnits.size() > 0) {
            Enumeration activeUnitsEnumeration = Game.activeUnits.elements();
            while (activeUnitsEnumeration.hasMoreElements()) {
                Unit activeUnit;
                activeUnit = (Unit) activeUnitsEnumeration.nextElement();
                activeUnit.setLocked(false);
                activeUnit.clearSlots();
                activeUnit.usedSlots = 0;
            }
            Game.activeUnits.removeAllElements();
        }
        units[0].setLocked(false);
        units[0].clearSlots();
        units[0].usedSlots = 0;
        savedFunds = funds;
        setLevel((byte) (currentLevel + 1));
        Renderer.saveLevel();
        Renderer.saveCrew();
    }

    /**
     * Reads the flag record from the "option" record store, or sets up a new store. A new store
     * gets three empty records (ids 1 to 3 in a fresh store) and marks the first run, which seeds
     * the score table and shows the intro. Errors are swallowed, so a short or unreadable record
     * leaves the remaining flags at their defaults.
     */
    private static void loadOptions() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("option", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                for (int i = 0; i < unlocked.length; i++) {
                    unlocked[i] = data[i] == 1;
                }
                return;
            }
            firstRun = true;
            store.addRecord(null, 0, 0);
            for (int i = 0; i <= 1; i++) {
                store.addRecord(null, 0, 0);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs once from startup phase 22, after texts are loaded. It restores sound and vibration
     * from the flags, notes whether save slot 1 or 2 exists, starts sound, wires this canvas into
     * ListScreen and Game, and creates the five units, so units stays empty until this phase.
     */
    private void initialize() {
        cursor = 0;
        loadOptions();
        Options.soundOn = unlocked[0];
        Options.vibrationOn = unlocked[1];
        for (byte slot = 1; slot <= 2; slot++) {
            hasSavedGame = hasSavedGame || Renderer.hasRecord(slot);
        }
        if (commandsEnabled) {
            setCommandListener(this);
        }
        initSound();
        ListScreen.displayable = this;
        Game.listener = this;
        for (byte i = 0; i < 5; i++) {
            units[i] = new Unit(i);
        }
        showCursorHint();
    }

    /**
     * Lists each upgrade from index 1 on that still has a cost, as item 228 + index with its cost
     * as argument; case 20 maps the chosen item back by subtracting 228. It returns false, opening
     * nothing, when every cost is 0 or less.
     */
    private static boolean offerIntel() {
        int pending = 0;
        int i = 1;
        while (i < Game.upgradeCosts.length) {
            if (Game.upgradeCosts[i] > 0) {
                pending++;
            }
            i++;
        }
        short[] items = new short[pending];
        Object[][] args = new Object[pending][1];
        int index = 0;
        i = 1;
        while (i < Game.upgradeCosts.length) {
            if (Game.upgradeCosts[i] > 0) {
                args[index][0] = new Integer(Game.upgradeCosts[i]);
                items[index++] = (short) (228 + i);
            }
            i++;
        }
        if (index > 0) {
            showMenu((byte) 20, null, items, args, Renderer.getText((short) 143), (byte) 2);
            return true;
        }
        return false;
    }

    /**
     * The parameter receives a cardData row index, which Game.cardTypeAt maps to a type code.
     * Types 113 and 114 get a one-line dialog with stat row 0; every other card gets a read-only
     * list of a header (81) plus one line (82) for each positive stat row except row 11.
     */
    private static void showCardInfo(byte cardType) {
        int addCount = 0;
        if (Game.cardTypeAt(cardType) == 113 || Game.cardTypeAt(cardType) == 114) {
            addCount = 0;
        } else {
            int i = 0;
            while (i < Unit.cardStats.length) {
                if (Unit.cardStats[i][cardType] > 0 && i != 11) {
                    addCount++;
                }
                i++;
            }
        }
        if (Game.cardTypeAt(cardType) == 113 || Game.cardTypeAt(cardType) == 114) {
            showDialog((byte) 0, new byte[] { 8, cardType },
                    Game.cardTypeAt(cardType) == 113 ? (short) 83 : (short) 84,
                    new Object[] { new Integer(Unit.cardStats[0][cardType]) }, new short[] { 126 },
                    Game.cardTypeAt(cardType));
        } else {
            short[] effectLabels = new short[addCount + 1];
            Object[][] effectArgs = new Object[addCount + 1][2];
            byte[][] effectFlags = new byte[addCount + 1][2];
            effectLabels[0] = 81;
            effectArgs[0][0] = null;
            effectArgs[0][1] = null;
            effectFlags[0] = null;
            int slot = 1;
            int i = 0;
            while (i < Unit.cardStats.length) {
                if (Unit.cardStats[i][cardType] > 0 && i != 11) {
                    effectLabels[slot] = 82;
                    effectArgs[slot][0] = new Short((short) (51 + i));
                    effectArgs[slot][1] = new Integer(Unit.cardStats[i][cardType]);
                    effectFlags[slot][0] = 4;
                    effectFlags[slot][1] = Layout.statRules[i][4];
                    slot++;
                }
                i++;
            }
            showWideDialog((byte) 0, new byte[] { 8, cardType }, effectLabels, effectArgs,
                    effectFlags, null, Game.cardTypeAt(cardType), (byte) 1);
        }
    }

    /**
     * Lists every team member with the price costs[0] * 1000. Screen 29 receives the chosen row
     * index as a string. An empty team returns false so the office menu simply closes.
     */
    private static boolean offerBail() {
        if (team.isEmpty()) {
            return false;
        }
        short[] items = new short[team.size()];
        Object[][] args = new Object[team.size()][1];
        byte[][] flags = new byte[team.size()][2];
        for (int i = 0; i < team.size(); i++) {
            Unit unit;
            unit = (Unit) team.elementAt(i);
            items[i] = (short) (47 + unit.index - 1);
            args[i][0] = new Integer(unit.costs[0] * 1000);
            flags[i][0] = 42;
            flags[i][1] = unit.index;
        }
        showFullDialog((byte) 29, false, null, items, args, flags, null, (short) 46, (byte) 2);
        return true;
    }

    /**
     * Paints the planning view: map layers, then the cursor sprite, a blinking marker beside it
     * while a hint is pending, and the bubble once the cursor rests. The buffer is cleared to
     * black only when the map does not reach the screen edges.
     */
    private static void paintFrame(Graphics g) {
        drawing = true;
        if (needsRebuild && (boardX > 0 || boardY > Layout.spriteSizes[28][3])) {
            Game.screenGraphics.setColor(0);
            Game.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            Game.screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        drawMap(g);
        Renderer.drawSprite(g, (byte) 40, 0, panX, panY);
        if (hintVisible && blinkTick > 12) {
            Renderer.drawSprite(g, (byte) 39, 2, panX + Layout.spriteSizes[40][2], panY);
        }
        drawBubbleAt(g, panX, panY, true);
        drawing = false;
    }

    /**
     * currentLevel is set to -1 so setLevel always treats the starting level as new and reloads
     * it.
     */
    private static void resetGame() {
        Renderer.forgetGame();
        currentLevel = -1;
        rerollsLeft = 3;
        funds = gameMode == -1 ? 50 : 4000;
        setLevel((byte) (gameMode == -1 ? 1 : 7));
        Renderer.saveLevel();
        Renderer.saveCrew();
    }

    /**
     * Skips painting while paused or while images are being swapped. After each state's own paint
     * it draws the popup text and the wait box on top.
     */
    public final void paintState(Graphics g) {
        if (g == null || state == -1 || suspended) {
            return;
        }
        switch (state) {
            case 0:
                paintStartup(g);
                break;

            case 1:
                Game.paintBoard(g);
                drawCursorHint(g);
                break;

            case 2:
                ListScreen.paint(Game.screenGraphics, g);
                break;

            case 3:
                paintFrame(g);
                drawCursorHint(g);
                break;

            case 4:
                paintScores(g);
                break;
        }
        drawPopup(g);
        drawMessageBar(g);
    }

    /**
     * In a running job (state 1 with Game.gameState 1), the last action is moved to
     * Game.savedAction and cleared. The state is remembered in lastState so showNotify can resume
     * it. Stopping threadRunning ends run's loop.
     */
    public static void pause() {
        if (state == -1) {
            return;
        }
        if (state == 1 && Game.gameState == 1) {
            Game.savedAction = Game.lastAction;
            Game.lastAction = -1;
            pressedKey = 999999;
        }
        lastState = state;
        threadRunning = false;
        state = -1;
        drawing = false;
        if (sound != null) {
            sound.close();
        }
        System.gc();
    }

    /**
     * Adds the time since startTime to a 500 ms cycle and maps it to frame index 0 to 11; for
     * example, 260 ms gives 12 * 260 / 500 = 6. Counters and the state's update run only when the
     * index has changed, at most once per call.
     */
    private static void tick(long startTime) {
        frameTimer = (int) (frameTimer + (System.currentTimeMillis() - startTime));
        if (frameTimer > 500) {
            frameTimer = 0;
        }
        animFrame = (byte) Math.min((12 * frameTimer) / 500, 11);
        if (lastFrameIndex != animFrame) {
            lastFrameIndex = animFrame;
            // animStep advances once per 12 frame changes and serves as the slow timer for splash
            // waits and score auto-repeat.
            if (++frameCounter >= 12) {
                frameCounter = 0;
                if (animStep++ >= 12) {
                    animStep = 1;
                }
            }
            if (blinkTick++ >= 24) {
                blinkTick = 1;
            }
            switch (state) {
                case 0:
                    updateStartup();
                    break;

                case 1:
                    Game.updateGame();
                    Game.renderGame();
                    break;

                case 3:
                    updateView();
                    break;

                case 4:
                    autoScrollHighScores();
                    break;
            }
            updatePopup();
            runPendingTransition();
        }
    }

    /**
     * Loads resources one step per even phase (plus phases 1 to 5), while paintStartup draws the
     * odd phases in between. Splash images wait until animStep passes 4 and skip the wait when an
     * image failed to load. Phases 6, 8 and 10 load image sets 0, 1 and 2 through (phase - 6) >>
     * 1.
     */
    private static void updateStartup() {
        switch (phase) {
            case 1:
                try {
                    splashImage = Renderer.loadImage("prov");
                } catch (IOException ignored) {
                }
                animStep = 1;
                phase++;
                break;

            case 2:
                if (animStep > 4 || splashImage == null) {
                    phase++;
                    animStep = 1;
                    splashImage = null;
                    System.gc();
                    try {
                        splashImage = Renderer.loadImage("logo1");
                    } catch (IOException ignored) {
                    }
                }
                break;

            case 3:
                if (animStep > 4) {
                    phase++;
                    animStep = 1;
                }
                break;

            case 4:
                splashImage = null;
                System.gc();
                try {
                    splashImage = Renderer.loadImage("logo2");
                } catch (Exception ignored) {
                }
                try {
                    Game.screenImage = Renderer.loadImage("title");
                } catch (Exception ignored) {
                }
                animStep = 1;
                phase++;
                break;

            case 5:
                if (animStep > 4 || splashImage == null) {
                    splashImage = null;
                    Game.screenImage = null;
                    System.gc();
                    phase++;
                    animStep = 1;
                }
                break;

            case 6:
            case 8:
                Renderer.loadImageSet(phase - 6 >> 1);
                phase++;
                break;

            case 10:
                Renderer.loadImageSet(phase - 6 >> 1);
                // On screens wider than 176 pixels, the map width is taken from the loaded image.
                if (Renderer.images[2] != null && screenWidth > 176) {
                    Layout.spriteSizes[7][2] = (short) Renderer.images[2].getWidth();
                }
                Game.statusY = screenHeight - Layout.spriteSizes[9][3];
                // Centres the map horizontally and vertically in the space below the top bar, 10
                // pixels lower on screens under 120 pixels tall; for example, a 176-wide screen
                // with a 160-wide map gives boardX 8. Layout positions are then made absolute,
                // which only works because this phase runs once.
                boardX = screenWidth - Layout.spriteSizes[7][2] >> 1;
                boardY = Layout.spriteSizes[28][3]
                        + (screenHeight - Layout.spriteSizes[28][3] - Layout.spriteSizes[7][3] >> 1);
                if (screenHeight < 120) {
                    boardY += 10;
                }
                int i = 0;
                while (i < Layout.positions.length) {
                    Layout.positions[i][0] += boardX;
                    Layout.positions[i][1] += boardY;
                    i++;
                }
                i = 0;
                while (i < Layout.altPositions.length) {
                    Layout.altPositions[i][0] += boardX;
                    Layout.altPositions[i][1] += boardY;
                    i++;
                }
                cursor = 0;
                panTargetX = Layout.positions[cursor][0];
                panTargetY = Layout.positions[cursor][1];
                phase++;
                break;

            case 12:
            case 14:
            case 16:
                phase++;
                break;

            case 18:
                Game.screenImage = Image.createImage(Game.gameWidth, Game.gameHeight);
                Game.screenGraphics = Game.screenImage.getGraphics();
                Game.initBoard();
                phase++;
                break;

            case 20:
                Renderer.loadTexts();
                phase++;
                break;

            case 22:
                instance.initialize();
                phase++;
                break;

            case 24:
                phase++;
                break;

            case 26:
                onSplashDone();
        }
    }

    /**
     * With nothing queued, it counts idle cycles and eases the cursor: each step covers half the
     * remaining distance, and the last pixel is covered in a single step. Example: 0 toward 10
     * passes 5, 7, 8, 9, 10. On arrival it marks the map for repaint. With an action queued, it
     * opens the matching dialog, clears the action and, for action 2, chains to the briefing.
     */
    private static void updateView() {
        if (pendingAction == -1) {
            if (animFrame == 0) {
                idleTicks++;
            }
            if (panTargetX != panX || panTargetY != panY) {
                panX += Math.abs(panTargetX - panX) == 1 ? (panTargetX - panX) : ((panTargetX - panX) >> 1);
                panY += Math.abs(panTargetY - panY) == 1 ? (panTargetY - panY) : ((panTargetY - panY) >> 1);
                if (panTargetX == panX && panTargetY == panY) {
                    if (!placementMode) {
                        needsRebuild = true;
                    }
                    needsPaint = true;
                }
            }
            return;
        }
        switch (pendingAction) {
            case 2:
                showTip((byte) 3, (byte) -1, (byte) 0, false);
                break;

            case 9:
                showBriefing();
                break;

            case 150:
                sound.play(5, 1);
                showDialog((byte) 11, null, pendingAction, messageArgs, new short[] { 126 }, (short) 140);
                break;

            case 151:
                sound.play(4, 1);
                showDialog((byte) 11, null, pendingAction, messageArgs, new short[] { 126 }, (short) 140);
                break;

            case 152:
                sound.play(4, 1);
                showDialog((byte) 31, null, (short) 152, messageArgs, new short[] { 126 }, (short) 140);
                break;

            case 153:
                sound.play(5, 1);
                showDialog((byte) 38, null, (short) 153, null, new short[] { 126 }, (short) 141);
                break;

            case 164:
                sound.play(5, 1);
                showDialog((byte) 15, null, (short) 164, null, new short[] { 126 }, (short) 131);
                break;

            case 165:
                sound.play(5, 1);
                showDialog((byte) 40, null, (short) 165, null, new short[] { 126 }, (short) 132);
                break;
        }
        if (pendingAction == 2) {
            pendingAction = 9;
        } else {
            pendingAction = -1;
        }
    }

    /**
     * Reads one response line up to byte 13, then reads and discards one more byte, the line feed
     * of a CR LF pair. An empty line returns null, which ends the caller's loop.
     */
    private static String readLine(DataInputStream stream) throws Exception {
        StringBuffer buffer = new StringBuffer();
        int ch;
        while ((ch = stream.readByte()) != 13) {
            buffer.append((char) ch);
        }
        stream.readByte();
        if (buffer.length() > 0) {
            return buffer.toString();
        }
        return null;
    }

    /**
     * Keeps only the image sets a screen needs: mode 0 loads sets 4 to 6, mode 1 set 3 and mode 2
     * set 2, dropping the others first to free memory. Loading happens only when the mode's first
     * set is missing. suspended stops painting meanwhile.
     */
    public static void loadLevelImages(int mode) {
        suspended = true;
        switch (mode) {
            case 0:
                if (Renderer.images[4] == null) {
                    Renderer.images[2] = null;
                    Renderer.images[3] = null;
                    System.gc();
                    sleep(100L);
                    Renderer.loadImageSet(4);
                    sleep(500L);
                    Renderer.loadImageSet(5);
                    sleep(500L);
                    Renderer.loadImageSet(6);
                    sleep(500L);
                }
                break;

            case 1:
                if (Renderer.images[3] == null) {
                    Renderer.images[2] = null;
                    Renderer.images[4] = null;
                    Renderer.images[5] = null;
                    Renderer.images[6] = null;
                    System.gc();
                    sleep(50L);
                    Renderer.loadImageSet(3);
                    sleep(50L);
                }
                break;

            case 2:
                if (Renderer.images[2] == null) {
                    Renderer.images[3] = null;
                    Renderer.images[4] = null;
                    Renderer.images[5] = null;
                    Renderer.images[6] = null;
                    System.gc();
                    sleep(50L);
                    Renderer.loadImageSet(2);
                    sleep(50L);
                }
                break;

            default:
                break;
        }
        System.gc();
        suspended = false;
    }

    /**
     * Resets the level to how it started: funds from savedFunds, Game timers and flags, active
     * units and team from their saved copies, and units[0]'s loadout. setLevel with the unchanged
     * level number reloads nothing; it only queues the return to the planning view.
     */
    public static void restoreSnapshot() {
        int i;

        funds = savedFunds;
        Game.alarm = Game.savedAlarm;
        Game.restoreTimers(Game.savedTimes, Game.savedRows);
        Game.restoreFlags(Game.savedFlags, Game.savedCounts);
        Game.activeUnits.removeAllElements();
        Enumeration savedUnitsEnumeration = Game.savedUnits.elements();
        while (savedUnitsEnumeration.hasMoreElements()) {
            Unit savedUnit;
            savedUnit = (Unit) savedUnitsEnumeration.nextElement();
            savedUnit.clearSlots();
            savedUnit.restore();
            Game.activeUnits.addElement(savedUnit);
        }
        team.removeAllElements();
        Enumeration savedTeamEnumeration = savedTeam.elements();
        while (savedTeamEnumeration.hasMoreElements()) {
            team.addElement(savedTeamEnumeration.nextElement());
        }
        for (i = 0; i < 3; i++) {
            units[0].cards[i] = Game.savedLoadout[i];
        }
        units[0].clearSlots();
        units[0].applyLoadout();
        setLevel(currentLevel);
        Renderer.saveLevel();
    }

    private static void resetHighScores() {
        // Replaces the stored table with five default names (texts 251 to 255) and scores from
        // 50000 down to 10000.
        Renderer.saveScores(new short[][] { Renderer.getText((short) 251), Renderer.getText((short) 252),
                Renderer.getText((short) 253), Renderer.getText((short) 254),
                Renderer.getText((short) 255) }, new int[] { 50000, 40000, 30000, 20000, 10000 });
    }

    /**
     * Frame loop. Each pass updates and renders, then sleeps the rest of a 60 ms frame, or 1 ms
     * when the frame overran. startTime is taken before rendering, so the next tick also counts
     * the render and the sleep. The loop waits out any paint in progress before ticking.
     */
    public final void run() {
        long startTime = System.currentTimeMillis();
        while (threadRunning) {
            if (drawing) {
                continue;
            }
            tick(startTime);
            startTime = System.currentTimeMillis();
            renderFrame();
            frameDelay = 60L - (System.currentTimeMillis() - startTime);
            if (frameDelay < 0L) {
                frameDelay = 1L;
            }
            sleep(frameDelay);
        }
    }

    /**
     * Grid moves wrap around the 6 × slotRows cells. Map moves follow navTable; landing on a unit
     * spot whose unit is in team or disabled for the level moves on from that spot in the same
     * direction. Example: going left from spot 4 with unit 1 unavailable reaches 3, then 0. The
     * recursive call also refreshes the hint, so the outer call returns early.
     */
    private static void moveCursor(byte direction) {
        if (placementMode) {
            switch (direction) {
                case 0:
                    cursorColumn--;
                    if (cursorColumn < 0) {
                        cursorColumn = 5;
                    }
                    break;

                case 1:
                    cursorColumn++;
                    if (cursorColumn >= 6) {
                        cursorColumn = 0;
                    }
                    break;

                case 2:
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = slotRows - 1;
                    }
                    break;

                case 3:
                    cursorRow++;
                    if (cursorRow >= slotRows) {
                        cursorRow = 0;
                    }
                    break;
            }
            panTargetX = gridX + cursorColumn * (Layout.spriteSizes[26][2] + gridColumnGap)
                    + (Layout.spriteSizes[26][2] >> 1);
            panTargetY = gridY + cursorRow * (Layout.spriteSizes[26][3] + gridRowGap)
                    + (Layout.spriteSizes[26][3] >> 1);
            showSlotInfo();
        } else {
            cursor = navTable[cursor][direction];
            panTargetX = Layout.positions[cursor][0];
            panTargetY = Layout.positions[cursor][1];
            switch (cursor) {
                case 2:
                    selectedUnit = units[0];
                    break;

                case 3:
                    if (!team.contains(units[1]) && Game.levelStats[currentLevel - 1][7] != 0) {
                        selectedUnit = units[1];
                    } else {
                        cursor = navFallback[0][direction];
                        moveCursor(direction);
                        return;
                    }
                    break;

                case 4:
                    if (!team.contains(units[2]) && Game.levelStats[currentLevel - 1][8] != 0) {
                        selectedUnit = units[2];
                    } else {
                        cursor = navFallback[1][direction];
                        moveCursor(direction);
                        return;
                    }
                    break;

                case 5:
                    if (!team.contains(units[3]) && Game.levelStats[currentLevel - 1][9] != 0) {
                        selectedUnit = units[3];
                    } else {
                        cursor = navFallback[2][direction];
                        moveCursor(direction);
                        return;
                    }
                    break;

                case 6:
                    if (!team.contains(units[4]) && Game.levelStats[currentLevel - 1][10] != 0) {
                        selectedUnit = units[4];
                    } else {
                        cursor = navFallback[3][direction];
                        moveCursor(direction);
                        return;
                    }
                    break;
            }
        }
        // Any map move closes the current popup and starts the new spot's hint.
        if (!placementMode) {
            popupVisible = false;
            popupText = null;
            showCursorHint();
        }
    }

    /**
     * Starts the bottom-line popup with the hint text of the cursor's spot, set to scroll across
     * once. In placement mode only a one-glyph placeholder is posted.
     */
    private static void showCursorHint() {
        hintVisible = false;
        short[] text = new short[] { 0 };
        if (!placementMode) {
            hintLineX = 0;
            hintLineY = screenHeight - 9 - 2;
            hintLineWidth = screenWidth;
            text = Renderer.getText((short) Layout.positions[cursor][2]);
            // In tutorial mode each spot's hint is shown until it has been read once
            hintVisible = !unlocked[7 + cursor] && gameMode == -1;
            // Opening the popup while a tutorial hint is pending counts as reading it, so the flag
            // is saved and the blinking marker stops.
            if (popupVisible && hintVisible) {
                unlocked[7 + cursor] = true;
                Renderer.saveOptions();
                hintVisible = false;
            }
        }
        if (text != null) {
            showPopup(text, hintLineX, hintLineY, hintLineWidth, 1);
        }
    }

    /**
     * Shows the card under the cursor as text 263, formatted with its type, price and slot cost,
     * in the hint box at the top of the grid. Life -2 with the scroll at the box's left edge keeps
     * it still until idleTicks passes 3.
     */
    private static void showSlotInfo() {
        if (slotGrid[cursorColumn][cursorRow] != 0) {
            short[] text = Renderer.getTextFormatted((short) 263, new Object[] {
                    new Short((short) slotGrid[cursorColumn][cursorRow]),
                    String.valueOf(cardData[toCardIndex(slotGrid[cursorColumn][cursorRow])][0]),
                    String.valueOf(cardData[toCardIndex(slotGrid[cursorColumn][cursorRow])][1]) });
            idleTicks = 0;
            showPopup(text, hintX, hintY, hintWidth, -2);
            popupScroll = hintX;
        }
    }

    /**
     * Handles the result of a menu opened from the planning view, by screen type.
     * ListScreen.displayText is a Short item id for item lists, and a String for soft-key values
     * such as "126" or for row indexes. The method returns true when it opened another screen, and
     * false to let applyPendingState go back to the map.
     */
    private static boolean handleMenuSelection() {
        int i;

        pressedKey = 999999;
        needsRebuild = true;
        if (placementMode) {
            needsRedraw = true;
        }
        if (ListScreen.displayText == null) {
            return false;
        }
        Object param = ListScreen.displayText;
        short id = 0;
        if (param instanceof Short) {
            id = ((Short) param).shortValue();
        }
        switch (ListScreen.screenType) {
            default:
                break;

            case 2: {
                Unit unit = units[activeUnitIndex];
                switch (id) {
                    case 122:
                        showDialog((byte) 0, new byte[] { 5, unit.index },
                                unit.index == 0 ? (short) 147 : (short) 148, new Object[] {
                                        new Integer(Game.budgetTable[unit.index][0]),
                                        new Integer(Game.budgetTable[unit.index][1]),
                                        new Short((short) (unit.index + 99)) }, new short[] { 126 },
                                (short) (41 + unit.index));
                        return true;

                    case 123:
                        unit.unequip();
                        unit.setLocked(true);
                        Game.activeUnits.removeElement(unit);
                        break;

                    case 124:
                        Game.activeUnits.addElement(units[activeUnitIndex]);
                        units[activeUnitIndex].unequipAll();
                    // Item 124 adds the unit to the active list and falls through into 125, so
                    // both open the card grid and snapshot the unit's cards. Only 124 jumps the
                    // cursor and shows tip 5, returning the tip's result.
                    case 125:
                        placementMode = true;
                        if (id == 124) {
                            popupVisible = false;
                            needsRedraw = true;
                            cursorColumn = 0;
                            cursorRow = 0;
                            panTargetX = 24;
                            panTargetY = 44;
                            System.arraycopy(unit.cards, 0, cardsOnEntry, 0, cardsOnEntry.length);
                            return showTip((byte) 5, (byte) 5, unit.index, false);
                        }
                        needsRedraw = true;
                        popupVisible = false;
                        cursorColumn = 0;
                        cursorRow = 0;
                        System.arraycopy(unit.cards, 0, cardsOnEntry, 0, cardsOnEntry.length);
                        break;
                }
                break;
            }

            case 3:
                switch (id) {
                    case 190:
                        showOptions();
                        break;

                    case 199:
                        Renderer.stopMusic();
                        enterMainMenu();
                        break;

                    case 209:
                        showDialog((byte) 0, null, (short) 8, null, new short[] { 126 }, (short) 135);
                        return true;
                }
                return true;

            case 4:
                syncSettings();
                // Turning sound on here restarts track 0 at once, because music plays in the
                // planning view.
                if (Options.soundOn != unlocked[0]) {
                    Options.soundOn = unlocked[0];
                    if (Options.soundOn) {
                        sound.play(0, -1);
                    } else {
                        sound.close();
                    }
                }
                Options.vibrationOn = unlocked[1];
                break;

            case 6:
                switch (id) {
                    case 217:
                        showBriefing();
                        return true;

                    case 218:
                        if (Game.reserve > 0) {
                            showDialog((byte) 28, new byte[] { 5, 0 }, (short) 177, new Object[] {
                                    new Integer(Game.reserve) }, new short[] { 126, 127 }, (short) 189);
                            return true;
                        }
                        break;

                    case 219: {
                        int claimableCount = 0;
                        boolean hasUpgrade = false;
                        i = 1;
                        // Counts positive Game.counts[1..5] entries and checks upgrade costs 1 to
                        // 6. Message 174 gets counts[0], a 175 or 176 selector, and one text 235 +
                        // j per positive count.
                        while (i < 6) {
                            if (Game.counts[i] > 0) {
                                claimableCount++;
                            }
                            if (Game.upgradeCosts[i] > 0) {
                                hasUpgrade = true;
                            }
                            i++;
                        }
                        if (Game.upgradeCosts[6] > 0) {
                            hasUpgrade = true;
                        }
                        Object[] menuArgs = new Object[2 + claimableCount];
                        menuArgs[0] = new Integer(Game.counts[0]);
                        menuArgs[1] = new Short(hasUpgrade ? (short) 175 : (short) 176);
                        i = 2;
                        int j = 1;
                        while (j < 6) {
                            if (Game.counts[j] > 0) {
                                menuArgs[i++] = new Short((short) (235 + j));
                            }
                            j++;
                        }
                        showDialog((byte) 25, null, (short) 174, menuArgs, new short[] { 126, 127 }, (short) 137);
                        return true;
                    }

                    case 220:
                        return offerBail();
                }
                break;

            case 11:
            case 31:
                // When team has grown past the saved copy, the message lists every team member,
                // separated by 160 and with 161 before the last. Example: three members give
                // [name, 160, name, 161, name]; two give [name, 161, name].
                if (team.size() > savedTeam.size()) {
                    Short separator = new Short((short) 160);
                    Short finalSeparator = new Short((short) 161);
                    Object[] menuArgs = new Object[(team.size() << 1) - 1];
                    i = 0;
                    for (int j = 0; j < menuArgs.length; j += 2) {
                        menuArgs[j] = new Short((short) (((Unit) team.elementAt(i++)).index + 41));
                        if (j != menuArgs.length - 1) {
                            menuArgs[j + 1] = separator;
                        }
                        if (j == menuArgs.length - 3) {
                            menuArgs[j + 1] = finalSeparator;
                        }
                    }
                    sound.play(4, 1);
                    showDialog((byte) 13, new byte[] { 5, 0 }, (short) 159, menuArgs, new short[] { 126 }, (short) 136);
                    return true;
                }
                showContinueMenu();
                return true;

            case 13:
                showContinueMenu();
                return true;

            case 14:
                if (id == 192) {
                    advanceLevel();
                    return true;
                }
                if (id == 191) {
                    // In modes above 0, a retry spends one reroll and shows dialog 35, whose
                    // closing (case 35) restores the snapshot; other modes restore at once.
                    if (gameMode > 0) {
                        showDialog((byte) 35, null, (short) 158,
                                new Object[] { new Integer(rerollsLeft) }, new short[] { 126 }, (short) 191);
                        rerollsLeft--;
                    } else {
                        restoreSnapshot();
                    }
                    return true;
                }
                break;

            case 15:
                Renderer.forgetGame();
                scoreRow = 0;
                showHighScores();
                return true;

            case 19:
                if (id == 199) {
                    enterMainMenu();
                }
                return true;

            case 20:
                // Item 234 (upgrade 6) uses message 180; the others use 179.
                intelIndex = id - 228;
                showDialog((byte) 26, new byte[] { 5, 0 }, id == 234 ? (short) 180 : (short) 179, new Object[] {
                        new Short((short) (221 + intelIndex)), new Integer(Game.upgradeCosts[intelIndex]) },
                        new short[] { 126, 127 }, (short) 189);
                return true;

            case 25:
                if (param.equals(String.valueOf(126))) {
                    return offerIntel();
                }
                break;

            case 26:
                if (param.equals(String.valueOf(126))) {
                    if (funds >= Game.upgradeCosts[intelIndex]) {
                        funds -= Game.upgradeCosts[intelIndex];
                        Game.upgradeCosts[intelIndex] = 0;
                        // Buying upgrade 6 opens the level's text from column 26 before returning
                        // to the upgrade list.
                        if (221 + intelIndex == 227) {
                            showDialog((byte) 34, new byte[] { 5, 0 }, Game.levelStats[currentLevel - 1][26], null,
                                    new short[] { 126, 127 }, (short) 189);
                            return true;
                        }
                        return offerIntel();
                    }
                    showDialog((byte) 0, null, (short) 181, new Object[] {
                            new Integer(Game.upgradeCosts[intelIndex]), new Integer(funds) }, new short[] { 126 },
                            (short) 136);
                    return true;
                }
                break;

            case 28:
                if (param.equals(String.valueOf(126))) {
                    if (funds >= Game.reserve) {
                        funds -= Game.reserve;
                        Game.reserve = 0;
                    } else {
                        showDialog((byte) 0, null, (short) 181, new Object[] {
                                new Integer(Game.reserve), new Integer(funds) }, new short[] { 126 }, (short) 136);
                        return true;
                    }
                }
                break;

            case 29: {
                // The answer is the row index as a string, matched against team's order.
                byte index = Byte.parseByte((String) param);
                for (i = 0; i < team.size(); i++) {
                    Unit target = (Unit) team.elementAt(i);
                    if (index == i) {
                        selectedUnit = target;
                        showDialog((byte) 30, new byte[] { 5, target.index }, (short) 178, new Object[] {
                                new Integer(target.costs[0] * 1000) }, new short[] { 126, 127 },
                                (short) (41 + target.index));
                        return true;
                    }
                }
                break;
            }

            case 30:
                if (param.equals(String.valueOf(126))) {
                    int cost = selectedUnit.costs[0] * 1000;
                    if (funds >= cost) {
                        team.removeElement(selectedUnit);
                        selectedUnit.clearSlots();
                        selectedUnit.setLocked(false);
                        selectedUnit.usedSlots = 0;
                        funds -= cost;
                    } else {
                        showDialog((byte) 0, null, (short) 181, new Object[] {
                                new Integer(cost), new Integer(funds) }, new short[] { 126 }, (short) 136);
                        return true;
                    }
                }
                break;

            case 32:
                scoreRow = 0;
                showHighScores();
                return true;

            case 33:
                pendingTransition = 2;
                instance.refreshCommands();
                return true;

            case 34:
                if (param.equals(String.valueOf(126))) {
                    return offerIntel();
                }
                break;

            case 35:
                restoreSnapshot();
                break;

            case 38:
                showContinueMenu();
                return true;

            case 40:
                Renderer.forgetGame();
                enterMainMenu();
                return true;

            case 41:
                if (sound.activeCount != 0) {
                    sound.play(0, -1);
                }
                break;

            case 42:
                // After the briefing dialog (pendingAction 9), music is not restarted here.
                if (sound.activeCount != 0 && pendingAction != 9) {
                    sound.play(0, -1);
                }
                break;
        }
        return false;
    }

    /**
     * Reads the two checkbox values from the options list's answer string and saves them as flags
     * 0 and 1.
     */
    private static void syncSettings() {
        if (ListScreen.displayText == null) {
            return;
        }
        String data = (String) ListScreen.displayText;
        for (byte slot = 1; slot <= 2; slot++) {
            unlocked[slot - 1] = "true".equals(Renderer.getOption(data, slot));
        }
        Renderer.saveOptions();
    }

    /**
     * Handles the result of a menu opened from the startup or home screen, by screen type. A null
     * answer (backing out) returns to the home menu. Returning false lets applyPendingState go
     * back to the earlier state.
     */
    private static boolean handleHomeSelection() {
        switch (ListScreen.screenType) {
            default:
                break;

            case 4:
                syncSettings();
                if (Options.soundOn != unlocked[0]) {
                    Options.soundOn = unlocked[0];
                    // From the home screen, turning sound on does not start music; only turning it
                    // off closes the player.
                    if (!Options.soundOn) {
                        sound.close();
                    }
                }
                Options.vibrationOn = unlocked[1];
                showHome();
                return true;

            case 21:
                showHome();
                return true;

            case 22:
                switch (((Short) ListScreen.displayText).shortValue()) {
                    case 200:
                        // With a save present, the player picks between continuing and a new game;
                        // otherwise the mode menu opens directly.
                        if (hasSavedGame) {
                            showSimpleMenu((byte) 27, null, new short[] { 193, 194 }, Renderer.getText((short) 130),
                                    (byte) 2);
                        } else {
                            showSimpleMenu((byte) 37, null, new short[] { 195, 196, 197, 201 }, Renderer.getText((short) 198),
                                    (byte) 2);
                        }
                        return true;

                    case 202:
                        showDialog((byte) 21, null, (short) 144, new Object[] {
                                GameMidlet.appVersion }, new short[] { 126 }, (short) 202);
                        return true;

                    case 203:
                        showScoresMenu();
                        return true;

                    case 204:
                        showDialog((byte) 44, null, (short) 145, new Object[] { GameMidlet.appVersion },
                                new short[] { 126, 127 }, (short) 204);
                        return true;

                    case 205:
                        showDialog((byte) 43, null, (short) 145, new Object[] { GameMidlet.appVersion },
                                new short[] { 126, 127 }, (short) 205);
                        return true;

                    case 208:
                        showOptions();
                        return true;

                    case 209:
                        showDialog((byte) 0, null, (short) 8, null, new short[] { 126 }, (short) 135);
                        return true;

                    case 210:
                        showIntro();
                        return true;

                    case 211:
                        running = false;
                        midlet.destroyApp(false);
                        return true;
                }
                break;

            case 27:
                if (ListScreen.displayText == null) {
                    showHome();
                    return true;
                }
                switch (((Short) ListScreen.displayText).shortValue()) {
                    case 193:
                        Renderer.releaseImages();
                        // Images are released before the save loads; transition 3 then reloads set
                        // 2 and resumes the planning view.
                        Renderer.loadGame();
                        pendingTransition = 3;
                        break;

                    case 194:
                        showSimpleMenu((byte) 37, null, new short[] { 195, 196, 197, 201 }, Renderer.getText((short) 198),
                                (byte) 2);
                        return true;
                }
                return true;

            case 37:
                if (ListScreen.displayText == null) {
                    showHome();
                    return true;
                }
                switch (((Short) ListScreen.displayText).shortValue()) {
                    case 195:
                        gameMode = 0;
                        break;

                    case 196:
                        gameMode = 1;
                        break;

                    case 197:
                        gameMode = 2;
                        break;

                    case 201:
                        gameMode = -1;
                        break;
                }
                // Any answer other than back starts a fresh game in the selected mode; an unlisted
                // item keeps the previous mode.
                resetGame();
                return true;

            case 43:
                if (ListScreen.displayText.equals(String.valueOf(126))) {
                    // If opening the link returns true, the app closes; otherwise the home menu
                    // comes back.
                    if (openMoreGamesLink()) {
                        running = false;
                        midlet.destroyApp(false);
                    } else {
                        showHome();
                    }
                } else {
                    showHome();
                }
                return true;

            case 44:
                if (ListScreen.displayText.equals(String.valueOf(126))) {
                    if (openBuyLink()) {
                        running = false;
                        midlet.destroyApp(false);
                    } else {
                        showHome();
                    }
                } else {
                    showHome();
                }
                return true;

            case 45:
                if (ListScreen.displayText == null) {
                    showHome();
                    return true;
                }
                switch (((Short) ListScreen.displayText).shortValue()) {
                    case 214:
                        scoreRow = -1;
                        showHighScores();
                        break;

                    case 215:
                        resetHighScores();
                        scoreRow = -1;
                        showHighScores();
                        break;

                    case 216:
                        // The upload runs as transition 4, so the wait box is painted before the
                        // network call blocks.
                        pendingTransition = 4;
                        break;
                }
                return true;
        }
        return false;
    }

    /**
     * Same as showDialog, except that the title is formatted with its own arguments.
     */
    private static void showDialogWithArgs(byte screenType, byte[] iconIds, short labelSet, Object[] labelArgs,
            short[] itemValues, short labelSet2, Object[] labelArgs2) {
        ListScreen.mode = 0;
        ListScreen.reset();
        ListScreen.screenType = screenType;
        ListScreen.itemValues = itemValues;
        ListScreen.setLabelFormatted(labelSet2, labelArgs2);
        ListScreen.setItems(labelSet, labelArgs);
        ListScreen.iconIds = iconIds;
        commitMenu();
    }

    /**
     * Opens a message dialog (ListScreen mode 0): labelSet and labelArgs give the body, labelSet2
     * the title, itemValues the soft-key values returned, and iconIds an optional sprite and frame
     * pair.
     */
    public static void showDialog(byte screenType, byte[] iconIds, short labelSet, Object[] labelArgs,
            short[] itemValues, short labelSet2) {
        ListScreen.mode = 0;
        ListScreen.reset();
        ListScreen.screenType = screenType;
        ListScreen.itemValues = itemValues;
        ListScreen.setLabel(labelSet2);
        ListScreen.setItems(labelSet, labelArgs);
        ListScreen.iconIds = iconIds;
        commitMenu();
    }

    /**
     * prevState keeps the last non-menu state, so a chain of menus still returns to the screen
     * that opened the first one. Any popup is dropped because menus cover it.
     */
    private static void commitMenu() {
        if (state != 2) {
            prevState = state;
        }
        ListScreen.initLayout();
        state = 2;
        popupText = null;
    }

    /**
     * Shows a tip when forced, or when it has not been seen and the mode is -1 or lower. It marks
     * the tip as seen, saves the flags, and plays track 3 if the map is showing. The text id is
     * tip - 1, so tip 5 uses text 4. Returns true when a dialog opened.
     */
    public static boolean showTip(byte tip, byte sprite, byte frame, boolean force) {
        if (!unlocked[tip] && gameMode <= -1 || force) {
            unlocked[tip] = true;
            if (state == 3) {
                sound.play(3, -1);
            }
            showDialog((byte) 42, sprite == -1 ? null : new byte[] { sprite, frame }, (short) (2 + tip - 3),
                    null, new short[] { 126 }, (short) 135);
            Renderer.saveOptions();
            return true;
        }
        return false;
    }

    private static void showWideDialog(byte screenType, byte[] iconIds, short[] items, Object[][] labelArgs,
            byte[][] flagSets, boolean[] flags, short labelSet2, byte extraCount) {
        ListScreen.readOnly = true;
        showFullDialog(screenType, false, iconIds, items, labelArgs, flagSets, flags, labelSet2, extraCount);
    }

    /**
     * Opens a list (ListScreen mode 2) with one soft-key value, 126, or two with 127. checked has
     * one entry per item, seeded from flags when given. reversed is passed on as
     * ListScreen.checkable.
     */
    public static void showFullDialog(byte screenType, boolean reversed, byte[] iconIds, short[] items,
            Object[][] labelArgs, byte[][] flagSets, boolean[] flags, short labelSet2, byte extraCount) {
        ListScreen.mode = 2;
        ListScreen.reset();
        ListScreen.screenType = screenType;
        ListScreen.iconIds = iconIds;
        ListScreen.itemIds = items;
        ListScreen.itemArgs = labelArgs;
        ListScreen.setLabel(labelSet2);
        ListScreen.itemIcons = flagSets;
        ListScreen.checkable = reversed;
        ListScreen.itemValues = new short[extraCount];
        ListScreen.itemValues[0] = 126;
        if (extraCount == 2) {
            ListScreen.itemValues[1] = 127;
        }
        ListScreen.checked = new boolean[items.length];
        if (flags != null) {
            System.arraycopy(flags, 0, ListScreen.checked, 0, flags.length);
        }
        commitMenu();
    }

    /**
     * State 0 at phase 25 repaints the menu background; the next startup update then reaches phase
     * 26 and onSplashDone opens the home menu, since firstRun is already false.
     */
    private static void enterMainMenu() {
        running = false;
        state = 0;
        phase = 25;
        // the next game starts on the office: the spot left here may be a member that its level lacks
        cursor = 0;
        panTargetX = Layout.positions[cursor][0];
        panTargetY = Layout.positions[cursor][1];
    }

    private static void showHome() {
        // Trial builds add item 204 to the home menu.
        short[] items = isTrial ? new short[] { 200, 208, 203, 209, 202, 205, 204,
                210, 211 } : new short[] { 200, 208, 203, 209, 202, 205, 210, 211 };
        phase = 25;
        showSimpleMenu((byte) 22, null, items, Renderer.getText((short) 129), (byte) 1);
    }

    /**
     * Opens an item list (ListScreen mode 1) with 126 as the first soft-key value and 127 as the
     * second when extraCount is 2. The home menu (screen 22) also sets ListScreen.hidden.
     */
    private static void showMenu(byte screenType, byte[] iconIds, short[] items, Object[][] labelArgs,
            short[] labelSet2, byte extraCount) {
        if (screenType == 22) {
            ListScreen.hidden = true;
        }
        ListScreen.mode = 1;
        ListScreen.reset();
        ListScreen.screenType = screenType;
        ListScreen.iconIds = iconIds;
        ListScreen.itemIds = items;
        ListScreen.itemArgs = labelArgs;
        ListScreen.labelGlyphs = labelSet2;
        ListScreen.itemValues = new short[extraCount];
        ListScreen.itemValues[0] = 126;
        if (extraCount == 2) {
            ListScreen.itemValues[1] = 127;
        }
        commitMenu();
    }

    public static void showSimpleMenu(byte screenType, byte[] iconIds, short[] items, short[] labelSet,
            byte extraCount) {
        showMenu(screenType, iconIds, items, null, labelSet, extraCount);
    }

    /**
     * Splits the level's time in seconds into minutes, tens and ones; for example, 125 gives 2, 0
     * and 5. From level 7 on, the title also gets the level number within the mode, currentLevel -
     * 6, so level 9 shows 3.
     */
    private static void showBriefing() {
        sound.play(3, -1);
        int seconds = Game.levelStats[currentLevel - 1][0];
        int minutes = seconds / 60;
        int tens = (seconds - minutes * 60) / 10;
        int ones = seconds - minutes * 60 - tens * 10;
        if (currentLevel < 7) {
            showDialog((byte) 41, new byte[] { 5, 0 }, Game.levelStats[currentLevel - 1][25], new Object[] {
                    new Integer(minutes), new Integer(tens), new Integer(ones) }, new short[] { 126 }, (short) 133);
        } else {
            showDialogWithArgs((byte) 41, new byte[] { 5, 0 }, Game.levelStats[currentLevel - 1][25], new Object[] {
                    new Integer(minutes), new Integer(tens), new Integer(ones) }, new short[] { 126 }, (short) 134,
                    new Object[] { new Integer(currentLevel - 6) });
        }
    }

    /**
     * On the first run, default scores are written and the intro is shown before the home menu.
     */
    private static void onSplashDone() {
        splashImage = null;
        if (firstRun) {
            resetHighScores();
            showIntro();
            firstRun = false;
        } else {
            showHome();
        }
        System.gc();
    }

    private static void showContinueMenu() {
        // Retry (191) is offered only with rerolls left and outside mode -1.
        short[] items = rerollsLeft > 0 && gameMode != -1 ? new short[] { 192, 191 }
                : new short[] { 192 };
        showSimpleMenu((byte) 14, null, items, Renderer.getText((short) 130), (byte) 1);
    }

    /**
     * The MIDP platform calls this when the canvas becomes visible; it restarts the loop after
     * pause.
     */
    public final void showNotify() {
        startGameThread();
    }

    private static void showOptions() {
        // The checklist starts from the saved sound and vibration flags; syncSettings reads the
        // answers back.
        showFullDialog((byte) 4, true, null, new short[] { 212, 213 }, null, null,
                new boolean[] { unlocked[0], unlocked[1] }, (short) 208, (byte) 2);
    }

    /**
     * Runs as transition 3: it loads image set 2, sets commands for state 3 and forces a full map
     * repaint. Music restarts unless a tip or briefing is queued, because those dialogs play track
     * 3 themselves.
     */
    private void resumeGame() {
        loadLevelImages(2);
        refreshCommands();
        state = 3;
        needsRebuild = true;
        if (sound.activeCount != 0 && pendingAction != 9 && pendingAction != 2) {
            sound.play(0, -1);
        }
    }

    private static void showScoresMenu() {
        // The upload item (216) is offered only when onlineScores is true.
        short[] items = onlineScores ? new short[] { 214, 215, 216 } : new short[] { 214, 215 };
        phase = 25;
        showSimpleMenu((byte) 45, null, items, Renderer.getText((short) 203), (byte) 2);
    }

    private static void showPauseMenu() {
        showSimpleMenu((byte) 3, null, new short[] { 190, 209, 199 }, Renderer.getText((short) 128), (byte) 2);
    }

    /**
     * Loads the table and places it on the screen. If a caller set scoreRow to 0 or more, it finds
     * the first score below funds, shifts the lower entries down so the fifth drops out, inserts
     * text 207 as the name with funds as the score, and starts name editing at column 0. Example:
     * funds 35000 against 50000, 40000, 30000, 20000, 10000 lands in row 2. With no such score,
     * scoreRow stays -1 and the table is read-only.
     */
    public static void showHighScores() {
        loadLevelImages(2);
        highScores = Renderer.loadScores();
        scoreboardY = (Game.statusY >> 1) - 36;
        scoreboardRowY = scoreboardY + 9 + 3;
        if (scoreRow > -1) {
            scoreRow = -1;
            int i = 0;
            while (i < 5) {
                if (((int[]) highScores.elementAt(1))[i] < funds) {
                    scoreRow = i;
                    int j = 3;
                    while (j >= scoreRow) {
                        ((short[][]) highScores.elementAt(0))[j + 1] =
                                ((short[][]) highScores.elementAt(0))[j];
                        ((int[]) highScores.elementAt(1))[j + 1] = ((int[]) highScores.elementAt(1))[j];
                        j--;
                    }
                    ((short[][]) highScores.elementAt(0))[scoreRow] = Renderer.getText((short) 207);
                    ((int[]) highScores.elementAt(1))[i] = funds;
                    scoreColumn = 0;
                    break;
                }
                i++;
            }
        }
        state = 4;
        needsScoreRefresh = true;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Commands are rebuilt on every call: select and back for the map (state 3), back alone for
     * the board (state 1), and none for other states.
     */
    private void refreshCommands() {
        if (!commandsEnabled) {
            return;
        }
        removeCommand(selectCommand);
        removeCommand(backCommand);
        if (state == 3) {
            selectCommand = new Command(Renderer.getString((short) 258), Command.OK, 1);
            backCommand = new Command(Renderer.getString((short) 261), Command.SCREEN, 2);
            addCommand(selectCommand);
            addCommand(backCommand);
        } else if (state == 1) {
            backCommand = new Command(Renderer.getString((short) 261), Command.SCREEN, 2);
            addCommand(backCommand);
        }
    }

    /**
     * Does nothing if the loop is already running. A paused canvas resumes its last state; any
     * other start begins at startup state 0. instance is set here, and the static handlers use it
     * to reach this canvas.
     */
    public final void startGameThread() {
        if (threadRunning) {
            return;
        }
        running = true;
        instance = this;
        if (state == -1) {
            state = lastState;
        } else {
            state = 0;
        }
        thread = null;
        threadRunning = true;
        thread = new Thread(this);
        thread.start();
        System.gc();
    }

    /**
     * Unlike pause, this releases the sound player entirely, so sound must be recreated before it
     * can play again.
     */
    public static void stopGame() {
        lastState = state;
        threadRunning = false;
        state = -1;
        if (sound != null) {
            sound.dispose();
        }
        thread = null;
        sound = null;
        System.gc();
    }

    /**
     * Sends the local table to the address in text 275 as query fields n0 to n4 and s0 to s4, with
     * spaces turned into '_', and reads back lines of the form name-*-score. Up to five are taken:
     * names are cut to 5 characters with '_' turned back into spaces, and unparsable scores become
     * 0. The merged table is saved even when the request fails. The return value is true for any
     * HTTP 200 reply.
     */
    private static boolean fetchHighScores() {
        String url = Renderer.getString((short) 275);
        highScores = Renderer.loadScores();
        short[][] scoreNames = (short[][]) highScores.elementAt(0);
        int[] scoreValues = (int[]) highScores.elementAt(1);
        for (int i = 0; i < 5; i++) {
            url = new StringBuffer().append(url).append("&n").append(i).append("=").append(
                    Renderer.decodeText(scoreNames[i])).append("&s")
                    .append(i).append("=").append(String.valueOf(scoreValues[i])).toString();
        }
        url = url.replace(' ', '_');
        HttpConnection conn = null;
        InputStream input = null;
        DataInputStream reader = null;
        boolean success = false;
        try {
            // The current displayable is cleared while the connection opens; this canvas is put
            // back if another screen became current.
            Display.getDisplay(midlet).setCurrent(null);
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            if (Display.getDisplay(midlet).getCurrent() != instance) {
                Display.getDisplay(midlet).setCurrent(instance);
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Accept-Language", "");
            conn.setRequestProperty("Accept-Charset", "utf-8; q=0.8");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Connection", "close");
            input = ((InputConnection) conn).openInputStream();
            if (conn.getResponseCode() == 200) {
                success = true;
                reader = new DataInputStream(input);
                String prefix = "-*-";
                int found = 0;
                String line;
                while ((line = readLine(reader)) != null) {
                    int separatorIndex = line.indexOf(prefix);
                    if (separatorIndex > -1) {
                        if (found >= 5) {
                            break;
                        }
                        try {
                            try {
                                scoreValues[found] = Integer.parseInt(
                                        line.substring(separatorIndex + prefix.length(), line.length()), 10);
                            } catch (NumberFormatException ignored) {
                                scoreValues[found] = 0;
                            }
                            String scoreText = line.substring(0, separatorIndex);
                            if (scoreText.length() > 5) {
                                scoreText = scoreText.substring(0, 5);
                            }
                            scoreNames[found] = Renderer.encodeText(scoreText.replace('_', ' '));
                            found++;
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
            try {
                input.close();
            } catch (Exception ignored) {
            }
            try {
                conn.close();
            } catch (Exception ignored) {
            }
        }
        Renderer.saveScores(scoreNames, scoreValues);
        System.gc();
        return success;
    }

    /**
     * Edits the new entry's name: up and down step the glyph under the cursor through 0 to 52 with
     * wrap-around (52 + 1 gives 0), and left and right move among the five columns. The left soft
     * key or '*' saves any edit and returns to the main menu. Resetting animStep restarts the
     * auto-repeat delay.
     */
    private static void handleHighScoreKey() {
        animStep = 1;
        int action = instance.keyToAction(pressedKey);
        if (action == 12 || action == 0) {
            if (scoreRow >= 0) {
                Renderer.saveScores((short[][]) highScores.elementAt(0),
                        (int[]) highScores.elementAt(1));
            }
            enterMainMenu();
        }
        if (scoreRow < 0) {
            return;
        }
        switch (action) {
            case 2:
                ((short[][]) highScores.elementAt(0))[scoreRow][scoreColumn]--;
                break;

            case 3:
                ((short[][]) highScores.elementAt(0))[scoreRow][scoreColumn]++;
                break;

            case 4:
                scoreColumn--;
                break;

            case 5:
                scoreColumn++;
                break;
        }
        scoreColumn = Math.max(0, Math.min(scoreColumn, 4));
        if (((short[][]) highScores.elementAt(0))[scoreRow][scoreColumn] > 52) {
            ((short[][]) highScores.elementAt(0))[scoreRow][scoreColumn] = 0;
        }
        if (((short[][]) highScores.elementAt(0))[scoreRow][scoreColumn] < 0) {
            ((short[][]) highScores.elementAt(0))[scoreRow][scoreColumn] = 52;
        }
    }

    /**
     * Auto-repeat for a held key: pressedKey stays set until release. Repeats fire at frame 0 or 6
     * once animStep passes 2, and setting it to 3 keeps later repeats coming every half cycle.
     */
    private static void autoScrollHighScores() {
        if ((animFrame == 0 || animFrame == 6) && animStep > 2) {
            handleHighScoreKey();
            animStep = 3;
        }
    }

    /**
     * The static table is drawn into the screen buffer only when needsScoreRefresh is set. Each
     * frame copies the buffer and draws the row being edited live, with a blinking text-256 marker
     * under the active column. Scores are right-aligned at scoreX + 112 with "$" before them; for
     * example, 40000 starts at scoreX + 77 and its "$" at scoreX + 70.
     */
    private static void paintScores(Graphics g) {
        int i;
        drawing = true;
        int scoreX = (screenWidth >> 1) - 56;
        if (needsScoreRefresh) {
            short[][] scoreNames = (short[][]) highScores.elementAt(0);
            int[] scoreValues = (int[]) highScores.elementAt(1);
            if (boardX > 0 || boardY > Layout.spriteSizes[28][3]) {
                Game.screenGraphics.setColor(0);
                Game.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                Game.screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            Renderer.drawSprite(Game.screenGraphics, (byte) 7, 0, boardX, boardY);
            ListScreen.drawBackground(Game.screenGraphics);
            Renderer.drawText(Game.screenGraphics, Renderer.getText((short) 203),
                    (screenWidth >> 1) - (Renderer.getText((short) 203).length * 7 >> 1), scoreboardY);
            int rowY = scoreboardRowY;
            i = 0;
            while (i < 5) {
                // The row being edited is left out of the buffer because it is drawn fresh every
                // frame.
                if (scoreRow != i) {
                    Renderer.drawText(Game.screenGraphics, scoreNames[i], scoreX, rowY);
                }
                int columnX = scoreX + 112 - String.valueOf(scoreValues[i]).length() * 7;
                Renderer.drawString(Game.screenGraphics, "$", columnX - 7, rowY);
                Renderer.drawString(Game.screenGraphics, String.valueOf(scoreValues[i]), columnX, rowY);
                rowY += 12;
                i++;
            }
            ListScreen.itemValues = new short[] { 126 };
            ListScreen.paintSoftKeys(Game.screenGraphics);
            needsScoreRefresh = false;
        }
        g.drawImage(Game.screenImage, 0, 0, 0);
        int rowY = scoreboardRowY;
        if (scoreRow >= 0) {
            i = 0;
            while (i < 5) {
                if (scoreRow == i) {
                    Renderer.drawText(g, ((short[][]) highScores.elementAt(0))[i], scoreX, rowY);
                    int column = 0;
                    while (column < 5) {
                        if (column == scoreColumn && blinkTick > 12) {
                            Renderer.drawText(g, Renderer.getText((short) 256), scoreX + column * 7, rowY + 2);
                        }
                        column++;
                    }
                    break;
                }
                rowY += 12;
                i++;
            }
        }
        drawing = false;
    }
}
