/*
 * Plays Klondike through keys, job after job in name order. Each job continues from the screen and
 * stored game that the one before it left. board turns every pile into a string, so a board can be
 * compared before and after Save and quit or a restart. Some jobs rewrite the piles with
 * SolitaireRulesTest's lay and nearlyWon, and then move cards by pressing keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Solitaire's jobs from its submenu, one after another in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolitaireJobsTest extends RunningMidlet {
    static final int UP_CARD = MenuScene.FACE_UP, T = MenuScene.TABLEAU;

    static MenuScene game() throws Exception {
        return (MenuScene) scene();
    }

    /** Every pile's cards with their faces, as text. */
    static String board(MenuScene s) {
        StringBuffer board = new StringBuffer();
        for (int p = 0; p < MenuScene.PILES; p++) {
            // Each card byte becomes a character. The string is only compared for equality, never
            // read back.
            board.append(new String(s.piles[p], 0, s.sizes[p])).append('|');
        }
        return board.toString();
    }

    @Test
    public void job1_drawOneDealsAndMovesCardsAndRuns() throws Exception {
        toMainMenu();
        // FIRE opens Solitaire's submenu and a second FIRE starts its first item, a draw-one deal.
        press(FIRE, FIRE);
        MenuScene s = game();
        assertEquals(GMIDlet.texts[1][8], canvas.leftStatusText);
        long seen = 0;
        for (int p = 0; p < MenuScene.PILES; p++) {
            for (int i = 0; i < s.sizes[p]; i++) {
                // Sets one bit per card from its low six bits. All 52 bits set means every card
                // was dealt exactly once.
                seen |= 1L << (s.piles[p][i] & 63);
                assertEquals(p >= T && i == s.sizes[p] - 1, s.piles[p][i] >= UP_CARD);
            }
            // Tableau pile k holds k + 1 cards with only the last face up, which makes 28 cards.
            // Pile 0 holds the other 24, and the remaining piles are empty.
            assertEquals(p >= T ? p - T + 1 : p == 0 ? 24 : 0, s.sizes[p]);
        }
        assertEquals((1L << 52) - 1, seen);
        // a black 7, a red 6 over a face-down 2 of spades, a red 8
        s.sizes[T] = s.sizes[T + 2] = 0;
        s.sizes[T + 1] = 1;
        s.piles[T + 1][0] = 1;
        SolitaireRulesTest.lay(s, T, 3, new int[] { 7 });
        SolitaireRulesTest.lay(s, T + 1, 1, new int[] { 6 });
        SolitaireRulesTest.lay(s, T + 2, 2, new int[] { 8 });
        // RIGHT FIRE picks the red 6 and LEFT FIRE drops it on the black 7. The 7's pile grows to
        // 2, and the 2 of spades left alone turns face up.
        press(RIGHT, FIRE, LEFT, FIRE);
        assertEquals(2, s.sizes[T]);
        assertEquals(1 | UP_CARD, s.piles[T + 1][0]);
        // the 2 of spades does not go on the red 6: it stays
        press(RIGHT, FIRE, LEFT, FIRE);
        assertEquals(2, s.sizes[T]);
        assertEquals(1, s.sizes[T + 1]);
        // Up takes the 7 with the 6 onto the 8
        press(UP, FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(0, s.sizes[T]);
        assertEquals(3, s.sizes[T + 2]);
        assertEquals(18 | UP_CARD, s.piles[T + 2][2]);
    }

    @Test
    public void job2_stockTurnsByFireAndSoftKeyAndTakesTheWasteBack() throws Exception {
        MenuScene s = game();
        // Reaches the stock, where FIRE and the left soft key each turn one card, leaving two on
        // the waste.
        press(LEFT, LEFT, UP, FIRE, SOFT_LEFT);
        assertEquals(2, s.sizes[MenuScene.WASTE]);
        byte first = s.piles[MenuScene.WASTE][0];
        while (0 < s.sizes[MenuScene.STOCK]) {
            press(FIRE);
        }
        // With the stock empty, the soft key takes the whole waste back into the stock. The first
        // turn after that shows the same first card again.
        press(SOFT_LEFT);
        assertEquals(24, s.sizes[MenuScene.STOCK]);
        press(FIRE);
        assertEquals(first, s.piles[MenuScene.WASTE][0]);
        // Draw three from the submenu: the soft key reads pile and turns three
        press(SOFT_RIGHT, RIGHT, FIRE, RIGHT, RIGHT, FIRE);
        s = game();
        assertEquals(GMIDlet.texts[1][7], canvas.leftStatusText);
        press(SOFT_LEFT);
        assertEquals(3, s.sizes[MenuScene.WASTE]);
    }

    @Test
    public void job3_saveAndQuitThenContinueAfterARestartBringsBackTheGame() throws Exception {
        MenuScene s = game();
        String before = board(s);
        // Saves the draw-three game and reloads progress. The value 2 stored for game 0 goes with
        // the draw-three game, which Continue brings back with the same board.
        press(SOFT_RIGHT, RIGHT, FIRE);
        assertFalse(GameMenu.playing);
        GMIDlet.gameProgress = new int[3];
        GMIDlet.loadSettings();
        assertEquals(2, GMIDlet.gameProgress[0]);
        press(FIRE);
        s = game();
        assertEquals(3, s.draw);
        assertEquals(before, board(s));
    }

    @Test
    public void job4_endingTheMidletInPlayKeepsTheNewerGameForContinue() throws Exception {
        // the draw-three game is stored by Save and quit, then a draw-one game is played
        press(SOFT_RIGHT, RIGHT, FIRE, RIGHT, FIRE);
        String played = board(game());
        GMIDlet.midlet.destroyApp(true);
        GMIDlet.gameProgress = new int[3];
        GMIDlet.loadSettings();
        assertEquals(1, GMIDlet.gameProgress[0]);
        MenuScene continued = new MenuScene();
        assertTrue(continued.restore(GMIDlet.loadRecord("solitaire")));
        assertEquals(played, board(continued));
    }

    @Test
    public void job5_allCardsOnTheFoundationsWin() throws Exception {
        MenuScene s = game();
        int played = GMIDlet.gamesPlayed[0];
        // Only the clubs King is left, on T + 3. FIRE picks it, and UP and three RIGHTs reach the
        // fourth foundation, where FIRE lays it and wins.
        SolitaireRulesTest.nearlyWon(s, 1);
        s.cursor = T + 3;
        press(FIRE, UP, RIGHT, RIGHT, RIGHT, FIRE);
        assertTrue(s.isDone());
        // GameMenu shows it on the left while done, where its key goes on
        assertEquals(GMIDlet.texts[1][0], canvas.rightStatusText);
        assertEquals(0, GMIDlet.gameProgress[0]);
        // One win among the games played so far, as an integer percent. For example, one win in 3
        // games gives 33.
        assertEquals(100 / played, GMIDlet.winPercent[0]);
        press(SOFT_LEFT);
        assertFalse(GameMenu.playing);
        assertFalse(menu.continueAvailable);
    }

    @Test
    public void job6_tutorialShowsTheStepsToItsEndOrTheRightSoftKey() throws Exception {
        int played = GMIDlet.gamesPlayed[0];
        press(RIGHT, RIGHT, RIGHT, FIRE);
        MenuScene s = game();
        // Three RIGHTs step the tutorial on. 15 = 13 + 3 - 1 is the 3 of hearts, face up at the
        // bottom of the third tableau pile.
        press(RIGHT, RIGHT, RIGHT);
        // the red 6 lies on the black 7, the card under it turned up
        assertEquals(15 | UP_CARD, s.piles[T + 2][0]);
        // Later FIREs step the tutorial to its end, which leaves play. Another FIRE starts it
        // again, and the right soft key stops it. Neither run counts as a game played.
        press(FIRE, FIRE, FIRE);
        assertTrue(GameMenu.playing);
        press(FIRE);
        assertFalse(GameMenu.playing);
        press(FIRE);
        assertTrue(GameMenu.playing);
        press(SOFT_RIGHT);
        assertFalse(GameMenu.playing);
        assertEquals(played, GMIDlet.gamesPlayed[0]);
    }
}
