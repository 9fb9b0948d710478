/*
 * Checks MenuScene's Klondike rules without keys. start builds a scene at a level, clear empties
 * every pile, and lay pushes face-up cards. move sets cursor and pick and calls update(8) twice:
 * the first call takes the source and the second drops on the target. nearlyWon builds a board a
 * few Kings short of a win, and SolitaireJobsTest reuses lay and nearlyWon. Piles are byte arrays
 * whose sizes count the slots in use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Klondike's rules, on scenes played by update() as GameCanvas plays them. */
public class SolitaireRulesTest extends RunningMidlet {
    static final int UP_CARD = MenuScene.FACE_UP, T = MenuScene.TABLEAU, F = MenuScene.FOUNDATION;
    /**
     * Ranks 1 to 12, Ace to Queen, which fill a foundation up to its King.
     */
    private static final int[] ACE_TO_QUEEN = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

    /** The soft-key images of the scenes' labels load with the menu. */
    @BeforeClass
    public static void toMenu() throws Exception {
        toMainMenu();
    }

    static MenuScene start(int level) {
        MenuScene s = new MenuScene();
        s.init(176, 208, level);
        return s;
    }

    /**
     * Only the sizes are zeroed. Old bytes stay in the arrays but lie beyond each pile's size.
     */
    static MenuScene clear(MenuScene s) {
        for (int p = 0; p < MenuScene.PILES; p++) {
            s.sizes[p] = 0;
        }
        return s;
    }

    /** Face-up cards of a suit (0 spades, 1 hearts, 2 diamonds, 3 clubs) and ranks (1 the Ace). */
    static void lay(MenuScene s, int pile, int suit, int[] ranks) {
        for (int i = 0; i < ranks.length; i++) {
            // Because | binds more loosely than + and -, the card index is computed first and the
            // face-up flag is added after it. For example, suit 1 and rank 6 give 18 | UP_CARD.
            s.piles[pile][s.sizes[pile]++] = (byte) (suit * 13 + ranks[i] - 1 | UP_CARD);
        }
    }

    /** Every card on the foundations but the last left Kings, which lie on the table. */
    static MenuScene nearlyWon(MenuScene s, int left) {
        clear(s);
        for (int suit = 0; suit < 4; suit++) {
            lay(s, F + suit, suit, ACE_TO_QUEEN);
            // For suits below 4 - left the King goes on the foundation, and for the others it goes
            // on that suit's tableau pile. With left = 1, only the clubs King lies on T + 3.
            lay(s, suit < 4 - left ? F + suit : T + suit, suit, new int[] { 13 });
        }
        return s;
    }

    static void move(MenuScene s, int from, int pick, int to) {
        s.cursor = from;
        s.pick = pick;
        // Key value 8 is the one the scene acts on here to take the card under the cursor and to
        // drop it.
        s.update(8);
        s.cursor = to;
        s.update(8);
    }

    @Test
    public void tableauTakesOneLowerOfTheOtherColourAndKingsOnEmptyPiles() {
        MenuScene s = clear(start(1));
        lay(s, T, 3, new int[] { 7 });
        // A face-down 5 of spades (byte 4) under the 6 of hearts, so the move below can turn it
        // up.
        s.piles[T + 1][s.sizes[T + 1]++] = 4;
        lay(s, T + 1, 1, new int[] { 6 });
        lay(s, T + 2, 0, new int[] { 6 });
        lay(s, T + 3, 2, new int[] { 5 });
        lay(s, T + 4, 0, new int[] { 13 });
        lay(s, T + 4, 2, new int[] { 12 });
        lay(s, T + 6, 1, new int[] { 8 });
        // The black 6 on the black 7 and the 5 of diamonds on the 7 are both refused. The red 6
        // then goes, and the 5 below it turns face up.
        move(s, T + 2, 1, T);
        move(s, T + 3, 1, T);
        assertEquals(1, s.sizes[T]);
        move(s, T + 1, 1, T);
        assertEquals(2, s.sizes[T]);
        assertEquals(4 | UP_CARD, s.piles[T + 1][0]);
        // The Queen alone may not go to the empty pile. The King with the Queen, picked as two,
        // may.
        move(s, T + 4, 1, T + 5);
        assertEquals(0, s.sizes[T + 5]);
        move(s, T + 4, 2, T + 5);
        assertEquals(2, s.sizes[T + 5]);
        // The 7 and 6 go together onto the red 8. 1 * 13 + 5 is the 6 of hearts, now on top.
        move(s, T, 2, T + 6);
        assertEquals(0, s.sizes[T]);
        assertEquals(1 * 13 + 5 | UP_CARD, s.piles[T + 6][2]);
    }

    @Test
    public void foundationsBuildOneSuitUpFromTheAceOneCardAtATime() {
        MenuScene s = clear(start(1));
        // The waste ends with the 2 of hearts on top. It cannot start a foundation, and after the
        // Ace the 2 of diamonds is refused. The 2 and 3 of hearts then follow, for 3 cards.
        lay(s, MenuScene.WASTE, 1, new int[] { 3, 2 });
        lay(s, T, 2, new int[] { 2 });
        lay(s, T + 1, 1, new int[] { 1 });
        move(s, MenuScene.WASTE, 1, F);
        move(s, T + 1, 1, F);
        move(s, T, 1, F);
        move(s, MenuScene.WASTE, 1, F);
        move(s, MenuScene.WASTE, 1, F);
        assertEquals(3, s.sizes[F]);
        // Picking two cards (the Ace and the 4 of clubs) onto an empty foundation is refused,
        // because foundations take one card at a time.
        lay(s, T + 2, 3, new int[] { 1, 4 });
        move(s, T + 2, 2, F + 1);
        assertEquals(0, s.sizes[F + 1]);
    }

    @Test
    public void drawThreeTurnsThreeAndTheEmptyStockTakesTheWasteBackInOrder() {
        // At level 2 each soft key turns three cards. The first turn's top card is kept, and eight
        // turns move all 24 cards to the waste.
        MenuScene s = start(2);
        s.update(GameCanvas.leftSoftKey);
        byte top = s.piles[MenuScene.WASTE][2];
        for (int i = 0; i < 7; i++) {
            s.update(GameCanvas.leftSoftKey);
        }
        assertEquals(24, s.sizes[MenuScene.WASTE]);
        // The ninth press puts the waste back face down, so the last stock card lacks the flag.
        // The tenth turns the same three cards again, the kept top card among them.
        s.update(GameCanvas.leftSoftKey);
        assertEquals(24, s.sizes[MenuScene.STOCK]);
        assertTrue(s.piles[MenuScene.STOCK][23] < UP_CARD);
        s.update(GameCanvas.leftSoftKey);
        assertEquals(3, s.sizes[MenuScene.WASTE]);
        assertEquals(top, s.piles[MenuScene.WASTE][2]);
    }

    @Test
    public void theLastCardOnTheFoundationsWinsAndLeavesNoGameToContinue() {
        // All four Kings lie on the tableau, and each move finishes one suit. Only after the
        // fourth is the game done, not ready, and counted as one more win.
        MenuScene s = nearlyWon(start(1), 4);
        int won = GMIDlet.gamesWon[0];
        for (int suit = 0; suit < 4; suit++) {
            assertFalse(s.isDone());
            move(s, T + suit, 1, F + suit);
        }
        assertTrue(s.isDone());
        assertFalse(s.isReady());
        assertEquals(won + 1, GMIDlet.gamesWon[0]);
        // Stores a record, then steps the finished scene and disposes of it. The state stays done,
        // and the stored record is left exactly as it was.
        GMIDlet.storeRecord("solitaire", new byte[] { 1 });
        s.update(8);
        assertEquals(GameMenu.stateDone, s.getGameState());
        s.dispose();
        assertArrayEquals(new byte[] { 1 }, GMIDlet.loadRecord("solitaire"));
    }
}
