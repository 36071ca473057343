package unnamed;

/**
 * Sprite sizes, the base's spots and the stats' rules.
 */
public interface Layout {
    /** { image set, top in the sheet, width, height }; frame f of a sprite is at x = f * width. */
    short[][] spriteSizes = {
            { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
            { 0, 0, 6, 13 }, // 3 bubble end
            { 1, 0, 10, 10 }, // 4 stat icon
            { 1, 10, 24, 24 }, // 5 portraits
            { 1, 66, 9, 9 }, // 6 check box
            { 2, 0, 160, 112 }, // 7 base board
            { 1, 34, 16, 16 }, // 8 card icons
            { 0, 13, 8, 14 }, // 9 soft key bar
            { 4, 0, 8, 16 }, // 10 job row bar
            { 5, 0, 16, 16 }, // 11 job security icons
            { 6, 0, 24, 24 }, // 12 job crew
            { 3, 0, 16, 16 }, // 13 plan security icons
            { 3, 16, 24, 24 }, // 14 plan crew
            { 1, 75, 4, 4 }, // 15 bubble dots, menu cursor
            { 1, 79, 6, 6 }, // 16
            { 1, 85, 8, 8 }, // 17
            { 0, 27, 20, 13 }, // 18 bubble segment
            { 0, 40, 24, 24 }, // 19 background tile
            { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
            { 0, 64, 176, 24 }, // 24 unit panel
            { 0, 0, 0, 0 },
            { 0, 88, 20, 20 }, // 26 grid cell
            { 0, 0, 0, 0 },
            { 0, 108, 8, 14 }, // 28 top bar
            { 0, 122, 16, 14 }, // 29 top bar, left end (pause)
            { 0, 136, 16, 14 }, // 30 top bar, right end (plan)
            { 0, 150, 60, 12 }, // 31 funds box
            { 0, 162, 8, 12 }, // 32 funds box fill
            { 1, 115, 8, 9 }, // 33 dollar
            { 2, 112, 16, 24 }, { 2, 112, 16, 24 }, { 2, 112, 16, 24 }, { 2, 112, 16, 24 }, // 34-37 members
            { 0, 174, 24, 12 }, // 38 soft key button
            { 1, 93, 12, 10 }, // 39 soft key icons, markers
            { 1, 103, 12, 12 }, // 40 cursor
            { 0, 186, 16, 16 }, // 41 not for sale
            { 1, 50, 16, 16 }, // 42 arrested
            { 1, 124, 8, 8 }, // 43 key glyphs
            { 0, 202, 6, 6 }, // 44 scroll bar
            { 0, 208, 4, 4 } // 45 rivet
    };

    /** The base's nine spots { x, y, hint text id }, relative to the board. */
    int[][] positions = {
            { 20, 24, 264 }, { 0, 0, 265 }, { 80, 24, 266 }, { 20, 72, 267 }, { 60, 72, 268 },
            { 100, 72, 269 }, { 140, 72, 270 }, { 140, 24, 271 }, { 0, 0, 272 } };

    /** Where the boss and members 1-4 stand on the board. */
    int[][] altPositions = { { 72, 12 }, { 12, 60 }, { 52, 60 }, { 92, 60 }, { 132, 60 } };

    /** Per stat: { security type it beats, weight, seconds saved, stealth, icon sprite }. */
    byte[][] statRules = {
            { 0, 0, 0, 0, 4 }, { 1, 2, 0, 0, 4 }, { 2, 2, 0, 0, 4 }, { 3, 2, 0, 0, 4 },
            { 4, 2, 0, 0, 4 }, { 5, 2, 0, 0, 4 }, { 0, 0, 1, 0, 4 }, { 0, 0, 0, 2, 4 },
            { 4, 1, 0, 0, 4 }, { 1, 1, 0, 0, 4 }, { 5, 1, 0, 1, 4 }, { 0, 0, 0, -1, 4 } };
}
