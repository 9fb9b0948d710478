/*
 * Checks OptionScene's matching and removal rules on boards dealt directly, with no keys. choose
 * is called on tiles found by their layer and position. The main menu is reached first, because
 * the scene's soft keys need the menu's images. deal initialises a 176×208 board at a level and
 * runs one update with key 0 before the tests read it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Mahjong's rules on dealt boards: which tiles go, which pairs match, and that deals clear. */
public class MahjongRulesTest extends RunningMidlet {

    /** The game's soft keys need the menu's images. */
    @BeforeClass
    public static void menu() throws Exception {
        toMainMenu();
    }

    private static OptionScene deal(int level) {
        OptionScene game = new OptionScene();
        game.init(176, 208, level);
        game.update(0);
        return game;
    }

    /**
     * Searches without a bound, so a position with no tile ends in an
     * ArrayIndexOutOfBoundsException rather than a return.
     */
    private static int tile(OptionScene game, int z, int x, int y) {
        for (int i = 0; ; i++) {
            if (game.z[i] == z && game.x[i] == x && game.y[i] == y) {
                return i;
            }
        }
    }

    @Test
    public void onlyFreeTilesOfOneFaceGoTogether() {
        OptionScene game = deal(1);
        // covered by the second layer; closed on both sides in the top row
        int covered = tile(game, 0, 8, 4);
        int closed = tile(game, 0, 2, 0);
        assertFalse(game.isFree(covered));
        assertFalse(game.isFree(closed));
        // Choosing a covered or closed tile selects nothing, so chosen stays -1.
        game.choose(covered);
        game.choose(closed);
        assertEquals(-1, game.chosen);
        // the row's two ends are free: a flower and a season do not match, two seasons do
        int first = tile(game, 0, 0, 0);
        int last = tile(game, 0, 22, 0);
        // Face 34 is a flower and 41 a season, in different groups. The second choice therefore
        // replaces the first instead of taking both.
        game.faces[first] = 34;
        game.faces[last] = 41;
        game.choose(first);
        game.choose(last);
        assertEquals(last, game.chosen);
        // 39 and 41 are both seasons, so the pair is taken and both faces become -1.
        game.faces[first] = 39;
        game.choose(first);
        assertEquals(-1, game.faces[first]);
        assertEquals(-1, game.faces[last]);
        // the next tile of the row has its left side open now
        assertTrue(game.isFree(closed));
    }

    @Test
    public void eachDealClearsInTheOrderItWasDealtAndWins() {
        for (int level = 1; level <= 3; level++) {
            OptionScene game = deal(level);
            // order lists the dealt tiles in pairs. Taking them two at a time in that order must
            // always be legal, with done turning true only after the last pair.
            for (int i = 0; i < game.order.length; i += 2) {
                assertFalse(game.done);
                game.choose(game.order[i]);
                game.choose(game.order[i + 1]);
                assertEquals(-1, game.faces[game.order[i]]);
            }
            assertTrue(game.done);
            // Each level's board adds one win, so after level n the count is n.
            assertEquals(level, GMIDlet.gamesWon[2]);
            assertEquals(0, GMIDlet.gameProgress[2]);
        }
    }
}
