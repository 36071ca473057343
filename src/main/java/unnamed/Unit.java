package unnamed;

/**
 * A crew member: 0 the boss, 1-4 the members.
 */
public final class Unit {
    /** Stat s of card c: cardStats[s][c]; stat 0 is the special cards' value, stat 11 the noise. */
    public static final short[][] cardStats = {
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 1000, 0 },
            { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 3, 0, 0, 1, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 2, 0, 0, 0, 0, 4, 0, 0, 0 },
            { 0, 1, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 1, 0, 0, 3, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1 },
            { 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 3 },
            { 0, 2, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 1 },
            { 0, 2, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0 } };

    public final byte index;
    /** Three card types; 116 is an empty slot. */
    public final byte[] cards = { 116, 116, 116 };
    /** The cards at the job's start. */
    public final byte[] savedCards = { 116, 116, 116 };
    public int usedSlots;
    /** costs[0]: the bail in thousands. */
    public final int[] costs;
    /** What the cards add up to, per stat. */
    public final int[] stats = new int[12];
    public boolean locked;

    public Unit(byte index) {
        this.index = index;
        costs = new int[] { index + 1 };
    }

    /** Sells back every card. */
    public void unequip() {
        for (int i = 0; i < 3; i++) {
            if (cards[i] != 116) {
                MainCanvas.funds += MainCanvas.cardData[MainCanvas.toCardIndex(cards[i])][0];
                cards[i] = 116;
            }
        }
        usedSlots = 0;
        clearSlots();
    }

    public void unequipAll() {
        for (int i = 0; i < 3; i++) {
            cards[i] = 116;
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void clearSlots() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
    }

    /** Derives the slots used and the stats from the cards. */
    public void applyLoadout() {
        usedSlots = 0;
        for (int i = 0; i < 3; i++) {
            if (cards[i] != 116) {
                int card = MainCanvas.toCardIndex(cards[i]);
                usedSlots += MainCanvas.cardData[card][1];
                for (int s = 0; s < stats.length; s++) {
                    stats[s] += cardStats[s][card];
                }
            }
        }
    }

    /** Takes back the cards of the job's start. */
    public void restore() {
        System.arraycopy(savedCards, 0, cards, 0, 3);
        clearSlots();
        applyLoadout();
    }
}
