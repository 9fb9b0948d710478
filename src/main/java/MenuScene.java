/*
 * The board is thirteen fixed-size piles with a size each. init deals, restores a stored game or
 * lays the tutorial board. update sends keys to turnStock, fire or moveCursor; fire only marks
 * cards as held, and drop moves them if fits allows, turning up the card left below and ending the
 * game once all 52 lie on the foundations. paint places piles through pileX and cardY, with upStep
 * squeezing long tableau piles, and paintCursor draws the held cards at the cursor. save and
 * restore write and read the piles for Continue.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Solitaire (Klondike), draw one or draw three. A card is a byte: suit * 13 + rank (rank 0 is the
 * Ace, 12 the King; suits 0 spades, 1 hearts, 2 diamonds, 3 clubs), plus FACE_UP while it shows.
 * Picked-up cards stay in their pile until they are dropped, so putting them back is doing nothing.
 */
public final class MenuScene extends GameScene {
    /**
     * Pile indexes: 0 stock, 1 waste, 2 to 5 foundations, 6 to 12 tableau.
     */
    static final int STOCK = 0, WASTE = 1, FOUNDATION = 2, TABLEAU = 6, PILES = 13;
    /**
     * Cards are 0 to 51, so a byte below FACE_UP is face down; 51 + 64 = 115 still fits a positive
     * byte.
     */
    static final int FACE_UP = 64;

    private static final String STORE = GMIDlet.GAME_RECORDS[0];
    private static final String[] RANKS = { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };
    // The column of each pile. The top row leaves column 2 free for the fanned waste of draw three.
    private static final int[] COLUMN = { 0, 1, 3, 4, 5, 6, 0, 1, 2, 3, 4, 5, 6 };
    // The top-row pile that Up reaches from each column.
    private static final int[] TOP_PILE = { 0, 1, 1, 2, 3, 4, 5 };
    private static final int CARD_W = 22, CARD_H = 30, COLUMN_W = 25, FAN = 12;
    private static final int ROW_Y = 2, TABLE_Y = 38, DOWN_STEP = 4, UP_STEP = 10;
    // The lowest card of a pile ends above the soft-key images in the bottom corners.
    private static final int BOTTOM = 186;
    private static final int CURSOR_COLOUR = 0xFF8000, BACK_COLOUR = 0x2850A0, SLOT_COLOUR = 0x505050,
            RED = 0xD00000;

    // The suit signs, a row of 7 pixels a byte, the leftmost in bit 6: spades, hearts, diamonds, clubs.
    private static final byte[][] SUITS = { { 0x08, 0x1C, 0x3E, 0x7F, 0x6B, 0x08, 0x1C },
            { 0x36, 0x7F, 0x7F, 0x3E, 0x1C, 0x08, 0 }, { 0x08, 0x1C, 0x3E, 0x7F, 0x3E, 0x1C, 0x08 },
            { 0x1C, 0x1C, 0x6B, 0x7F, 0x6B, 0x08, 0x1C } };

    // The tutorial's board: a few cards per pile, enough to show every rule.
    private static final byte[][] DEMO = { { 48, 36, 3 }, {}, { 13 | FACE_UP, 14 | FACE_UP }, { FACE_UP }, {}, {},
            { 12 | FACE_UP }, { 34, 45 | FACE_UP }, { 15, 18 | FACE_UP }, { 30, 37 | FACE_UP }, {},
            { 46, 1, 35 | FACE_UP }, { 4 | FACE_UP } };
    // The pile each tutorial step's message points at.
    private static final int[] STEP_PILE = { 3, 8, 7, 8, 2, 0, 4 };
    // The tutorial lowers the board so that its message box, which sits above what it points at,
    // can point at the top row.
    private static final int TUTORIAL_TOP = 68;

    /**
     * Room for 52 cards in every pile, so a move never overflows.
     */
    final byte[][] piles = new byte[PILES][52];
    final int[] sizes = new int[PILES];
    /** Cards the stock turns: 1 or 3. */
    int draw;
    /**
     * The pile the cursor is on.
     */
    int cursor = TABLEAU;
    /** How many face-up cards of the tableau pile under the cursor FIRE picks up. */
    int pick = 1;
    /** Cards picked up from the top of heldFrom; 0 when none. */
    int held;
    int heldFrom;
    boolean tutorial;
    int tutorialStep;
    boolean won;
    /**
     * Y offset of the whole board: 0 in play, TUTORIAL_TOP in the tutorial.
     */
    private int top;

    public void init(int width, int height, int level) {
        this.width = width;
        this.height = height;
        GameMenu.playMusic(GameMenu.stateSolitaire);
        tutorial = 4 == level;
        // Continue plays the variant GameMenu marked in the slot: 1 draw one, 2 draw three.
        draw = 2 == (0 == level ? GMIDlet.gameProgress[0] : level) ? 3 : 1;
        if (tutorial) {
            top = TUTORIAL_TOP;
            showStep(0);
        } else if (0 != level || !restore(GMIDlet.loadRecord(STORE))) {
            // a Continue without a stored game (it has ended) deals a new one
            deal();
            // Only a chosen level counts as a new game, not a Continue that had to deal.
            if (0 != level) {
                GMIDlet.newGame(0);
            }
        }
        putSoftkeys();
    }

    private void putSoftkeys() {
        if (tutorial) {
            GameMenu.setSoftkeys(-1, 1);
        } else if (won) {
            // GameMenu shows this label on the left while isDone(), where its key now goes on
            GameMenu.setSoftkeys(-1, 0);
        } else {
            GameMenu.setSoftkeys(1 == draw ? 8 : 7, 4);
        }
    }

    public void resume() {
        super.resume();
        putSoftkeys();
    }

    public void update(int key) {
        if (paused || 0 == key) {
            return;
        }
        dirty = true;
        // Once won, any key ends the scene.
        if (won || (tutorial && GameCanvas.rightSoftKey == key)) {
            state = GameMenu.stateDone;
        } else if (tutorial) {
            tutorialKey(key);
        } else if (GameCanvas.leftSoftKey == key) {
            turnStock();
        } else if (Canvas.FIRE == key) {
            fire();
        } else {
            moveCursor(key);
        }
    }

    public boolean isReady() {
        return !won;
    }

    public boolean isDone() {
        return won;
    }

    public void dispose() {
        // Save and quit keeps the game for Continue; a won game and the tutorial leave nothing.
        if (!tutorial && !won) {
            GMIDlet.storeRecord(STORE, save());
        }
    }

    // ============================================
    // RULES
    // ============================================

    private void deal() {
        Random random = new Random();
        // The deck is built in the stock pile and shuffled there, all face down.
        byte[] deck = piles[STOCK];
        for (int i = 0; i < 52; i++) {
            deck[i] = (byte) i;
        }
        for (int i = 51; 0 < i; i--) {
            int j = random.nextInt(i + 1);
            byte card = deck[i];
            deck[i] = deck[j];
            deck[j] = card;
        }
        sizes[STOCK] = 52;
        // Tableau pile p gets p + 1 cards with only the last face up: 28 dealt, 24 left in the
        // stock.
        for (int p = 0; p < 7; p++) {
            for (int i = 0; i <= p; i++) {
                moveCard(STOCK, TABLEAU + p, i == p);
            }
        }
    }

    private void moveCard(int from, int to, boolean faceUp) {
        // Takes the top card, clears its face bit and sets it again only if faceUp is asked for.
        int card = piles[from][--sizes[from]] & ~FACE_UP;
        piles[to][sizes[to]++] = (byte) (faceUp ? card | FACE_UP : card);
    }

    /** Turns one or three cards onto the waste; an empty stock takes the waste back instead. */
    private void turnStock() {
        // Turning the stock drops anything held; the cards never left their pile.
        held = 0;
        if (0 == sizes[STOCK]) {
            while (0 < sizes[WASTE]) {
                // Moving the waste back one by one reverses it, so the first card turned is on top
                // of the stock again, face down.
                moveCard(WASTE, STOCK, false);
            }
        } else {
            for (int i = 0; i < draw && 0 < sizes[STOCK]; i++) {
                moveCard(STOCK, WASTE, true);
            }
        }
    }

    private void fire() {
        if (0 < held) {
            drop();
        } else if (STOCK == cursor) {
            turnStock();
        } else {
            // Outside the tableau one card is picked; an empty pile has no face-up cards, so
            // nothing is picked.
            int count = TABLEAU <= cursor ? pick : 1;
            if (count <= faceUp(cursor)) {
                held = count;
                heldFrom = cursor;
            }
        }
    }

    /** Moves the held cards onto the pile under the cursor if the rules allow; else they stay. */
    private void drop() {
        int from = heldFrom;
        // The lowest held card decides; dropping on the pile it came from, or a refused drop,
        // changes nothing.
        if (cursor != from && fits(piles[from][sizes[from] - held] & ~FACE_UP, cursor)) {
            // The held cards are copied with their face bits, so they stay face up.
            System.arraycopy(piles[from], sizes[from] - held, piles[cursor], sizes[cursor], held);
            sizes[cursor] += held;
            sizes[from] -= held;
            // a face-down card left on top turns up
            if (0 < sizes[from]) {
                piles[from][sizes[from] - 1] |= FACE_UP;
            }
            // All 52 cards on the foundations is the only win.
            if (52 == sizes[FOUNDATION] + sizes[FOUNDATION + 1] + sizes[FOUNDATION + 2] + sizes[FOUNDATION + 3]) {
                won = true;
                GMIDlet.endGame(0, true);
                GameMenu.setMessage(GMIDlet.texts[14][0], true);
                putSoftkeys();
            }
        }
        // Held and pick reset in every case, so a refused drop puts the cards back.
        held = 0;
        pick = 1;
    }

    /** Whether card, with the held cards above it, may go onto pile p. */
    private boolean fits(int card, int p) {
        int n = sizes[p];
        int under = 0 == n ? -1 : piles[p][n - 1] & ~FACE_UP;
        if (TABLEAU <= p) {
            // An empty tableau pile takes only a King. Otherwise colours alternate and rank is one
            // lower: card 18 (6 of hearts) fits on card 6 (7 of spades), as 5 + 1 == 6.
            return 0 == n ? 12 == card % 13 : isRed(card) != isRed(under) && card % 13 + 1 == under % 13;
        }
        // Foundations take one card at a time: an Ace on an empty one, otherwise the same suit one
        // rank higher. Stock and waste take nothing.
        return FOUNDATION <= p && 1 == held
                && (0 == n ? 0 == card % 13 : card / 13 == under / 13 && card % 13 == under % 13 + 1);
    }

    private static boolean isRed(int card) {
        // Suits 1 and 2, hearts and diamonds, are red.
        return 1 == card / 13 || 2 == card / 13;
    }

    /** The face-up cards on top of pile p. */
    private int faceUp(int p) {
        int count = 0;
        // Counts down from the top card until the first face-down one.
        while (count < sizes[p] && FACE_UP <= piles[p][sizes[p] - 1 - count]) {
            count++;
        }
        return count;
    }

    private void moveCursor(int key) {
        int column = COLUMN[cursor];
        if (Canvas.LEFT == key || Canvas.RIGHT == key) {
            int step = Canvas.RIGHT == key ? 1 : -1;
            // Tableau wraps over its 7 columns, the top row over piles 0 to 5: Left from the
            // stock, (0 - 1 + 6) % 6, goes to pile 5.
            cursor = TABLEAU <= cursor ? TABLEAU + (column + step + 7) % 7 : (cursor + step + 6) % 6;
            pick = 1;
        } else if (Canvas.UP == key) {
            // Up takes one more face-up card, and past the last one goes to the top row
            if (TABLEAU <= cursor && 0 == held && pick < faceUp(cursor)) {
                pick++;
            } else {
                cursor = TOP_PILE[column];
            }
        } else if (Canvas.DOWN == key) {
            // Down from a top pile goes to the tableau pile of its column, e.g. pile 2 (column 3)
            // to pile 9.
            if (cursor < TABLEAU) {
                cursor = TABLEAU + column;
                pick = 1;
            } else if (1 < pick) {
                pick--;
            }
        }
    }

    /** The unfinished game: each pile's size, then its cards. */
    byte[] save() {
        // 13 size bytes and 52 cards in total, since every card is in exactly one pile; held cards
        // are still in their pile, so they are saved there.
        byte[] data = new byte[PILES + 52];
        int pos = 0;
        for (int p = 0; p < PILES; p++) {
            data[pos++] = (byte) sizes[p];
            System.arraycopy(piles[p], 0, data, pos, sizes[p]);
            pos += sizes[p];
        }
        return data;
    }

    boolean restore(byte[] data) {
        if (null == data) {
            return false;
        }
        int pos = 0;
        for (int p = 0; p < PILES; p++) {
            // Reads the layout save writes; sizes come back as at most 52, so the bytes stay
            // positive.
            sizes[p] = data[pos++];
            System.arraycopy(data, pos, piles[p], 0, sizes[p]);
            pos += sizes[p];
        }
        return true;
    }

    // ============================================
    // TUTORIAL
    // ============================================

    private void tutorialKey(int key) {
        if (Canvas.UP == key || Canvas.LEFT == key) {
            if (0 < tutorialStep) {
                showStep(tutorialStep - 1);
            }
        } else if (Canvas.DOWN == key || Canvas.RIGHT == key || Canvas.FIRE == key) {
            if (STEP_PILE.length - 1 == tutorialStep) {
                state = GameMenu.stateDone;
            } else {
                showStep(tutorialStep + 1);
            }
        }
    }

    /** Lays the demo board and makes the moves of the steps before s, as a player makes them. */
    private void showStep(int s) {
        tutorialStep = s;
        // The board is laid fresh from DEMO each time and earlier moves are replayed through fire,
        // so stepping back works too.
        for (int p = 0; p < PILES; p++) {
            sizes[p] = DEMO[p].length;
            System.arraycopy(DEMO[p], 0, piles[p], 0, sizes[p]);
        }
        cursor = TABLEAU + 2;
        pick = 1;
        held = 0;
        if (2 <= s) {
            // the red 6 picked up and carried over the black 7
            fire();
            cursor = TABLEAU + 1;
        }
        if (3 <= s) {
            // put down there: the 3 of hearts under it turns up
            fire();
            cursor = TABLEAU + 2;
        }
        if (4 <= s) {
            // the 3 of hearts onto its foundation
            fire();
            cursor = FOUNDATION;
            fire();
        }
        if (5 <= s) {
            cursor = STOCK;
            // FIRE on the stock turns it.
            fire();
        }
        GameMenu.setMessage(GMIDlet.texts[11][s], true);
    }

    // ============================================
    // DRAWING
    // ============================================

    public void paint(Graphics g) {
        GameMenu.paintBackground(g);
        for (int p = 0; p < PILES; p++) {
            paintPile(g, p);
        }
        paintCursor(g);
        if (tutorial) {
            int p = STEP_PILE[tutorialStep];
            // The box points at the first card of a tableau pile or at a top-row pile, 4 pixels
            // in.
            GameMenu.paintMessageBox(g, pileX(p) + 6, TABLEAU <= p ? cardY(p, 0) + 4 : top + ROW_Y + 4);
        }
        if (won) {
            GameMenu.paintMessageBox(g, width / 2, 150);
        }
    }

    private static int pileX(int p) {
        // Column 3 gives 2 + 75 = 77.
        return 2 + COLUMN_W * COLUMN[p];
    }

    /** The cards of pile p that lie in it, not held. */
    private int visible(int p) {
        // Held cards are left out here and drawn at the cursor by paintCursor instead.
        return sizes[p] - (0 < held && p == heldFrom ? held : 0);
    }

    /** The spacing of face-up cards on tableau pile p, tight enough to end above BOTTOM. */
    private int upStep(int p) {
        // Held cards count on the pile under the cursor, as they are drawn there. Face-down cards
        // lie below the face-up ones, so counting from the bottom finds them.
        int n = visible(p) + (p == cursor ? held : 0);
        int down = 0;
        while (down < sizes[p] && piles[p][down] < FACE_UP) {
            down++;
        }
        int up = n - down;
        // A single face-up card needs no spacing, which also avoids dividing by zero. With top 0,
        // 2 cards face down and 13 face up: (186 - 30 - 38 - 8) / 12 = 9 instead of 10.
        return up <= 1 ? UP_STEP : Math.min(UP_STEP, (BOTTOM - CARD_H - TABLE_Y - top - down * DOWN_STEP) / (up - 1));
    }

    /** The y of card i of tableau pile p (i may be its size: where the next card goes). */
    private int cardY(int p, int i) {
        int y = top + TABLE_Y;
        int step = upStep(p);
        for (int j = 0; j < i; j++) {
            // Face-down cards overlap by DOWN_STEP, face-up ones by the squeezed step.
            y += FACE_UP <= piles[p][j] ? step : DOWN_STEP;
        }
        return y;
    }

    private void paintPile(Graphics g, int p) {
        int x = pileX(p);
        int y = top + ROW_Y;
        int n = visible(p);
        if (0 == n) {
            g.setColor(SLOT_COLOUR);
            // An empty pile shows only its outline.
            g.drawRoundRect(x, TABLEAU <= p ? cardY(p, 0) : y, CARD_W - 1, CARD_H - 1, 5, 5);
        } else if (TABLEAU <= p) {
            for (int i = 0; i < n; i++) {
                paintCard(g, x, cardY(p, i), piles[p][i]);
            }
        } else if (STOCK == p) {
            // The stock always shows a back; card 0 lies below FACE_UP.
            paintCard(g, x, y, 0);
        } else {
            // the waste of draw three fans its top three cards; other piles show their top card
            int shown = WASTE == p && 3 == draw ? Math.min(3, n) : 1;
            for (int i = 0; i < shown; i++) {
                paintCard(g, x + FAN * i, y, piles[p][n - shown + i]);
            }
        }
    }

    /** Frames the cards FIRE picks up, or draws the held cards where they would go. */
    private void paintCursor(Graphics g) {
        int n = visible(cursor);
        int x = pileX(cursor);
        int y = top + ROW_Y;
        int step = UP_STEP;
        int count = 0 < held ? held : 1;
        if (TABLEAU <= cursor) {
            step = upStep(cursor);
            if (0 == held && 0 < n) {
                count = pick;
            }
            // With cards held, y is where the next card would land; otherwise it is the first
            // picked card: 5 visible and pick 2 give card 3.
            y = cardY(cursor, 0 < held ? n : Math.max(0, n - count));
        } else if (0 < held) {
            // held cards lie over the pile, its top card's rank still showing
            y += UP_STEP;
        } else if (WASTE == cursor && 3 == draw && 1 < n) {
            // Frames the top card of the fan, the rightmost one.
            x += FAN * (Math.min(3, n) - 1);
        }
        for (int i = 0; i < held; i++) {
            paintCard(g, x, y + i * step, piles[heldFrom][sizes[heldFrom] - held + i]);
        }
        // The frame covers count cards spaced by step.
        int h = (count - 1) * step + CARD_H;
        g.setColor(CURSOR_COLOUR);
        // Two rectangles make a frame two pixels wide.
        g.drawRect(x - 1, y - 1, CARD_W + 1, h + 1);
        g.drawRect(x - 2, y - 2, CARD_W + 3, h + 3);
    }

    private static void paintCard(Graphics g, int x, int y, int card) {
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, CARD_W, CARD_H, 5, 5);
        g.setColor(0);
        g.drawRoundRect(x, y, CARD_W - 1, CARD_H - 1, 5, 5);
        if (card < FACE_UP) {
            g.setColor(BACK_COLOUR);
            g.fillRoundRect(x + 2, y + 2, CARD_W - 4, CARD_H - 4, 3, 3);
            return;
        }
        card -= FACE_UP;
        g.setColor(isRed(card) ? RED : 0);
        g.setFont(GameMenu.textFont);
        g.drawString(RANKS[card % 13], x + 2, y, Graphics.TOP | Graphics.LEFT);
        // A small sign in the corner and one at double size in the middle.
        paintSuit(g, card / 13, x + 14, y + 2, 1);
        paintSuit(g, card / 13, x + 4, y + 13, 2);
    }

    /** A suit sign, 7 x 7 pixels times scale: no font has to hold the signs. */
    private static void paintSuit(Graphics g, int suit, int x, int y, int scale) {
        for (int row = 0; row < 7; row++) {
            for (int column = 0; column < 7; column++) {
                // 64 >> column tests bit 6 for the leftmost pixel and bit 0 for the seventh.
                if (0 != (SUITS[suit][row] & 64 >> column)) {
                    g.fillRect(x + column * scale, y + row * scale, scale, scale);
                }
            }
        }
    }
}
