/*
 * Loads the text table from the /text resource, one line per id, and turns strings into arrays of
 * CHARSET indexes that drawText paints one clipped character at a time, 7 pixels apart, with a
 * black shadow. It also cuts sprites out of the seven image sheets by Layout.spriteSizes. It reads
 * and writes record stores: "option" record 1 holds unlock flags, 2 level, mode and rerolls, 3
 * funds and caught members, and "score" record 1 the five high scores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Texts, drawing, images and the phone's record stores.
 */
public final class Renderer implements Layout {
    /** Glyph n is character n; the first 53 are space, A-Z and a-z. */
    private static final String CHARSET = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            + "0123456789.,:;!?'\"-+*/%$&()_#<>=@";
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Indexed by spriteSizes column 0.
     */
    public static final Image[] images = new Image[7];
    private static String[] texts = new String[0];

    // ---- text

    public static void loadTexts() {
        Vector lines = new Vector();
        try {
            // Lines are split on '\n' with '\r' dropped, so text id n is line n from 0; the last
            // line is kept even without a newline.
            InputStream in = Renderer.class.getResourceAsStream("/text");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int ch;
            while ((ch = reader.read()) != -1) {
                if (ch == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }
            lines.addElement(line.toString());
            reader.close();
        } catch (IOException ignored) {
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public static String getString(short id) {
        // Ids out of range give an empty string.
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    public static short[] getText(short id) {
        return encodeText(getString(id));
    }

    /** The text with each % replaced by the next argument. */
    public static short[] getTextFormatted(short id, Object[] args) {
        String text = getString(id);
        StringBuffer out = new StringBuffer();
        int next = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '%') {
                out.append(c);
                continue;
            }
            // A % beyond the arguments adds nothing. A Short argument is another text id, anything
            // else goes in through toString: "% of %" with 3 and Short 240 gives "3 of " and text
            // 240.
            Object arg = args != null && next < args.length ? args[next] : null;
            next++;
            if (arg instanceof Short) {
                out.append(getString(((Short) arg).shortValue()));
            } else if (arg != null) {
                out.append(arg.toString());
            }
        }
        return encodeText(out.toString());
    }

    public static short[] encodeText(String text) {
        short[] glyphs = new short[text.length()];
        for (int i = 0; i < glyphs.length; i++) {
            int glyph = CHARSET.indexOf(text.charAt(i));
            // Characters outside CHARSET become '?'.
            glyphs[i] = (short) (glyph < 0 ? CHARSET.indexOf('?') : glyph);
        }
        return glyphs;
    }

    public static String decodeText(short[] glyphs) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < glyphs.length; i++) {
            out.append(CHARSET.charAt(glyphs[i]));
        }
        return out.toString();
    }

    /** Field n (from 1) of a ';' separated list. */
    public static String getOption(String data, int n) {
        // Example "a;b;c": n = 2 gives "b"; n = 4 runs out of separators, indexOf gives -1, start
        // becomes 0 and null is returned.
        int start = 0;
        for (int i = 1; i < n; i++) {
            start = data.indexOf(';', start) + 1;
            if (start == 0) {
                return null;
            }
        }
        int end = data.indexOf(';', start);
        return data.substring(start, end < 0 ? data.length() : end);
    }

    // ---- drawing

    public static void drawText(Graphics g, short[] text, int x, int y) {
        // The right bound covers 7 pixels per glyph plus one for the shadow.
        drawClippedText(g, text, x, y, x, x + text.length * 7 + 1);
    }

    public static void drawString(Graphics g, String text, int x, int y) {
        drawText(g, encodeText(text), x, y);
    }

    /** Draws each glyph under a clip of its own box (kept between left and right), then gives back the caller's clip. */
    public static void drawClippedText(Graphics g, short[] text, int x, int y, int left, int right) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setFont(FONT);
        for (int i = 0; i < text.length; i++) {
            // Each glyph's 8-pixel box is cut to left..right, so edge glyphs are trimmed and ones
            // wholly outside are skipped.
            int glyphLeft = Math.max(x + i * 7, left);
            int glyphRight = Math.min(x + i * 7 + 8, right);
            if (glyphLeft >= glyphRight) {
                continue;
            }
            char c = CHARSET.charAt(text[i]);
            // This clip replaces the caller's, which is put back after the loop.
            g.setClip(glyphLeft, y, glyphRight - glyphLeft, FONT.getHeight() + 1);
            g.setColor(0x000000);
            g.drawChar(c, x + i * 7 + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawChar(c, x + i * 7, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Word wraps text into rows of columns glyphs; fills starts and ends when given. */
    private static int wrap(short[] text, int columns, int[] starts, int[] ends) {
        int rows = 0;
        int pos = 0;
        // At least one column, so each pass moves forward.
        columns = Math.max(columns, 1);
        while (pos < text.length) {
            int end = pos + columns;
            if (end >= text.length) {
                end = text.length;
            } else {
                // Breaks at the last space (glyph 0) at or before the column limit; with none, the
                // word is cut at the limit.
                int space = end;
                while (space > pos && text[space] != 0) {
                    space--;
                }
                if (space > pos) {
                    end = space;
                }
            }
            if (starts != null) {
                starts[rows] = pos;
                ends[rows] = end;
            }
            rows++;
            pos = end;
            // Spaces at the break do not start the next row. Example "AB CD" in 3 columns: rows
            // "AB" and "CD".
            while (pos < text.length && text[pos] == 0) {
                pos++;
            }
        }
        return rows;
    }

    public static int countLines(short[] text, int columns) {
        return wrap(text, columns, null, null);
    }

    public static void drawTextBlock(Graphics g, short[] text, int firstRow, int x, int y, int columns, int rows,
            int rowHeight) {
        // Sized for the most rows possible, one per glyph.
        int[] starts = new int[text.length + 1];
        int[] ends = new int[text.length + 1];
        int count = wrap(text, columns, starts, ends);
        // Draws at most rows rows, starting at firstRow.
        for (int row = firstRow; row < count && row < firstRow + rows; row++) {
            short[] line = new short[ends[row] - starts[row]];
            System.arraycopy(text, starts[row], line, 0, line.length);
            drawText(g, line, x, y + (row - firstRow) * rowHeight);
        }
    }

    /** 1 when b does not divide a. */
    public static int ceilAdjust(int a, int b) {
        // Added to a / b gives the ceiling: 10, 4 gives 2 + 1 = 3; 8, 4 gives 2 + 0.
        return a % b != 0 ? 1 : 0;
    }

    public static void drawBox(Graphics g, int x, int y, int width, int height, boolean filled, int colour) {
        g.setColor(colour);
        if (filled) {
            g.fillRect(x, y, width, height);
        } else {
            // drawRect covers width + 1 pixels, hence the minus one.
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    public static void drawShadedBox(Graphics g, int x, int y, int width, int height, boolean outline, int fill,
            int light, int dark) {
        // A fill of -1 paints no background.
        if (fill != -1) {
            drawBox(g, x, y, width, height, true, fill);
        }
        if (outline) {
            // Light on the top and left edges, dark on the bottom and right.
            g.setColor(light);
            g.drawLine(x, y, x + width - 1, y);
            g.drawLine(x, y, x, y + height - 1);
            g.setColor(dark);
            g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        }
    }

    public static void drawSprite(Graphics g, byte id, int frame, int x, int y) {
        // With its sheet not loaded the sprite is skipped.
        Image image = images[spriteSizes[id][0]];
        if (image == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, spriteSizes[id][2], spriteSizes[id][3]);
        // The sheet is shifted left by frame widths and up by the sprite's top so only that frame
        // shows in the clip.
        g.drawImage(image, x - frame * spriteSizes[id][2], y - spriteSizes[id][1], Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void drawSpriteTransformed(Graphics g, byte id, byte frame, int x, int y, int transform) {
        Image image = images[spriteSizes[id][0]];
        int width = spriteSizes[id][2];
        int height = spriteSizes[id][3];
        // Frames past the sheet's right edge are skipped.
        if (image == null || (frame + 1) * width > image.getWidth()) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // transforms 4 to 7 turn the sprite a quarter: its box is height wide
        g.setClip(x, y, transform < 4 ? width : height, transform < 4 ? height : width);
        g.drawRegion(image, frame * width, spriteSizes[id][1], width, height, transform, x, y,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // ---- images

    public static Image loadImage(String name) throws IOException {
        // Images are "/<name>.png" resources.
        return Image.createImage("/" + name + ".png");
    }

    public static void loadImageSet(int set) {
        try {
            // A sheet that fails to load stays null, so its sprites are skipped.
            images[set] = loadImage(String.valueOf(set));
        } catch (IOException ignored) {
        }
    }

    public static void releaseImages() {
        // Sheets 0 and 1 stay loaded; the rest are dropped.
        for (int i = 2; i < images.length; i++) {
            images[i] = null;
        }
        System.gc();
    }

    // ---- storage

    private static byte[] readRecord(String name, int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Record ids start at 1; an id past the last record gives null.
            return store.getNumRecords() >= id ? store.getRecord(id) : null;
        } catch (Exception e) {
            return null;
        } finally {
            // The store is closed on every path.
            close(store);
        }
    }

    private static void writeRecord(String name, int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Pads with empty records so setRecord's id exists.
            while (store.getNumRecords() < id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (Exception ignored) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    /** Writes the options and tutorial flags. */
    public static void saveOptions() {
        // One byte, 1 or 0, per unlock flag.
        byte[] data = new byte[MainCanvas.unlocked.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (MainCanvas.unlocked[i] ? 1 : 0);
        }
        writeRecord("option", 1, data);
    }

    /** Writes the saved game's level, game mode and rerolls left. */
    public static void saveLevel() {
        // Three bytes: level, game mode, rerolls left.
        writeRecord("option", 2, new byte[] { MainCanvas.currentLevel, MainCanvas.gameMode, MainCanvas.rerollsLeft });
        MainCanvas.hasSavedGame = true;
    }

    /** Writes the saved game's funds and arrested members. */
    public static void saveCrew() {
        // An int of funds, a count byte, then one index byte per caught member.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(MainCanvas.funds);
            out.writeByte(MainCanvas.team.size());
            for (int i = 0; i < MainCanvas.team.size(); i++) {
                out.writeByte(((Unit) MainCanvas.team.elementAt(i)).index);
            }
        } catch (IOException ignored) {
        }
        writeRecord("option", 3, bytes.toByteArray());
    }

    /** Whether saved-game record slot (1 or 2) holds data. */
    public static boolean hasRecord(byte slot) {
        // Slot 1 is record 2 and slot 2 record 3; the empty records forgetGame writes count as no
        // data.
        byte[] data = readRecord("option", slot + 1);
        return data != null && data.length > 0;
    }

    /** Loads the saved game. */
    public static void loadGame() {
        byte[] game = readRecord("option", 2);
        byte[] crew = readRecord("option", 3);
        // Without all three bytes nothing is loaded.
        if (game == null || game.length < 3) {
            return;
        }
        MainCanvas.gameMode = game[1];
        MainCanvas.currentLevel = -1;
        MainCanvas.setLevel(game[0]);
        MainCanvas.rerollsLeft = game[2];
        Game.activeUnits.removeAllElements();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(crew));
            // funds and savedFunds both start from the saved value.
            MainCanvas.funds = MainCanvas.savedFunds = in.readInt();
            MainCanvas.team.removeAllElements();
            for (int i = in.readByte(); i > 0; i--) {
                // Each stored index is locked again and rejoins the team.
                Unit unit = MainCanvas.units[in.readByte()];
                unit.setLocked(true);
                MainCanvas.team.addElement(unit);
            }
        } catch (Exception ignored) {
        }
    }

    /** Forgets the saved game. */
    public static void forgetGame() {
        // Empty records instead of deleted ones, so hasRecord reads them as no data.
        writeRecord("option", 2, new byte[0]);
        writeRecord("option", 3, new byte[0]);
        MainCanvas.hasSavedGame = false;
    }

    public static void saveScores(short[][] names, int[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Five entries, each a name string then its value.
            for (int i = 0; i < 5; i++) {
                out.writeUTF(decodeText(names[i]));
                out.writeInt(values[i]);
            }
        } catch (IOException ignored) {
        }
        writeRecord("score", 1, bytes.toByteArray());
    }

    /** The high-score table: { short[5][] names, int[5] values }. */
    public static Vector loadScores() {
        // Empty names and zero values stand until the record is read; a read error keeps the
        // entries read so far.
        short[][] names = new short[5][0];
        int[] values = new int[5];
        byte[] data = readRecord("score", 1);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < 5; i++) {
                    names[i] = encodeText(in.readUTF());
                    values[i] = in.readInt();
                }
            } catch (IOException ignored) {
            }
        }
        Vector table = new Vector();
        table.addElement(names);
        table.addElement(values);
        return table;
    }

    /** Quitting to the main menu: stops the game's music. */
    public static void stopMusic() {
        // The player may not exist yet.
        if (MainCanvas.sound != null) {
            MainCanvas.sound.close();
        }
    }
}
