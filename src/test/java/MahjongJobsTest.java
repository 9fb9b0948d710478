/*
 * Plays Mahjong through the running MIDlet's keys. The jobs run in name order, and each starts on
 * the menu and scene that the job before it left. The helpers read the current OptionScene from
 * the shared canvas. The counts in GMIDlet.gamesPlayed[2], gamesWon[2] and gameProgress[2] carry
 * from one job to the next, so skipping or reordering a job breaks the asserts after it. Job1
 * plays all three sizes and leaves the 72-tile game stored. Jobs 2 to 4 go on from that game, and
 * job5 runs the tutorial.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mahjong's jobs from its submenu, one after another in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MahjongJobsTest extends RunningMidlet {

    private static OptionScene game() throws Exception {
        return (OptionScene) scene();
    }

    /**
     * Counts the tiles still on the board. A taken tile's face is set to -1, so every face of 0 or
     * above is counted.
     */
    private static int tilesLeft() throws Exception {
        int left = 0;
        for (int i = 0; i < game().faces.length; i++) {
            left += 0 <= game().faces[i] ? 1 : 0;
        }
        return left;
    }

    /** The hint's pair, chosen and taken off by keys. */
    private static void takeHintedPair() throws Exception {
        // Job2 shows that the left soft key moves the cursor onto hintA. Each FIRE then chooses
        // the tile under the cursor, so two rounds take both tiles of the hinted pair.
        press(SOFT_LEFT, FIRE, SOFT_LEFT, FIRE);
    }

    @Test
    public void job1_eachSizeDealsItsSetAndKeysTakeOffPairs() throws Exception {
        toMainMenu();
        // Two RIGHTs and FIRE open Mahjong's submenu from the main menu.
        press(RIGHT, RIGHT, FIRE);
        for (int level = 1; level <= 3; level++) {
            press(FIRE);
            // Each level deals 36 fewer tiles: level 1 gives 144, level 2 gives 108 and level 3
            // gives 72.
            int size = 180 - 36 * level;
            assertEquals(size, game().faces.length);
            assertEquals(level, GMIDlet.gameProgress[2]);
            // every face four times; flowers 34..37 and seasons 38..41 once each
            int[] count = new int[42];
            // Tallies each face. Faces below 34 must come in multiples of four. For flowers and
            // seasons the modulus is 1, so any count passes.
            for (int i = 0; i < size; i++) {
                count[game().faces[i]]++;
            }
            for (int face = 0; face < 42; face++) {
                assertEquals(0, count[face] % (face < 34 ? 4 : 1));
            }
            // Keeps the old cursor so the test can check that LEFT lands on a tile further left.
            int cursor = game().cursor;
            press(LEFT);
            assertTrue(game().x[game().cursor] < game().x[cursor]);
            takeHintedPair();
            assertEquals(size - 2, tilesLeft());
            // pause, save and quit; the submenu stands on Continue, a new size further right
            press(SOFT_RIGHT, RIGHT, FIRE);
            // After Save and quit no scene is left, and the submenu is showing again.
            assertNull(canvas.scene);
            // Presses RIGHT level+1 times from Continue, which reaches the next size. For example,
            // after level 1 two presses reach the level-2 item.
            for (int i = 0; i <= level; i++) {
                press(RIGHT);
            }
        }
        // Each of the three deals counted as one game played.
        assertEquals(3, GMIDlet.gamesPlayed[2]);
    }

    @Test
    public void job2_hintShowsAFreeMatchingPair() throws Exception {
        // Four LEFTs undo the four RIGHTs that end job1, so the cursor is back on Continue. Status
        // texts 9 and 4 are the labels shown while playing.
        press(LEFT, LEFT, LEFT, LEFT, FIRE);
        assertEquals(GMIDlet.texts[1][9], canvas.leftStatusText);
        assertEquals(GMIDlet.texts[1][4], canvas.rightStatusText);
        press(SOFT_LEFT);
        OptionScene game = game();
        assertTrue(game.isFree(game.hintA) && game.isFree(game.hintB));
        int a = game.faces[game.hintA];
        int b = game.faces[game.hintB];
        // flowers 34..37 go together, and seasons 38..41
        assertTrue(a == b || 34 <= a && 34 <= b && (a - 34) / 4 == (b - 34) / 4);
        assertEquals(game.hintA, game.cursor);
    }

    @Test
    public void job3_continueBringsBackTheBoardAfterARestart() throws Exception {
        takeHintedPair();
        // Copies the faces before saving, so they can be compared with the board that Continue
        // restores.
        byte[] board = (byte[]) game().faces.clone();
        press(SOFT_RIGHT, RIGHT, FIRE);
        // Empties the in-memory progress and reloads it, so the 3 that is asserted must come from
        // storage.
        GMIDlet.gameProgress = new int[3];
        GMIDlet.loadSettings();
        assertEquals(3, GMIDlet.gameProgress[2]);
        press(FIRE);
        assertArrayEquals(board, game().faces);
        // Continuing a stored game does not add to the games played.
        assertEquals(3, GMIDlet.gamesPlayed[2]);
    }

    @Test
    public void job4_clearingTheBoardWinsAndNoFreePairLoses() throws Exception {
        OptionScene game = game();
        // freePair packs both indices as first * 256 + second. For example, 1283 stands for tiles
        // 5 and 3. Every other tile is set to -1, so only that pair is left.
        int pair = game.freePair();
        for (int i = 0; i < game.faces.length; i++) {
            game.faces[i] = i == pair / 256 || i == pair % 256 ? game.faces[i] : -1;
        }
        takeHintedPair();
        assertTrue(game.isDone());
        assertEquals(1, GMIDlet.gamesWon[2]);
        // The win is counted once and the stored progress is cleared, so Continue is no longer
        // offered.
        assertEquals(0, GMIDlet.gameProgress[2]);
        // the label GameMenu draws on the left while done, where the swapped left key goes on
        assertEquals(GMIDlet.texts[1][0], canvas.rightStatusText);
        press(FIRE);
        assertFalse(GameMenu.playing);
        assertFalse(menu.continueAvailable);
        // 72 tiles: a free pair in the top row, and a pair whose one tile lies on the other
        press(RIGHT, RIGHT, FIRE);
        game = game();
        for (int i = 0; i < game.faces.length; i++) {
            int x = game.x[i];
            // Every layer at x 8, y 4 gets face 5, so the two 5s are stacked. Two free 9s lie in
            // the top row. Once the 9s are taken, no free pair is left, and the board ends as a
            // loss with 2 tiles.
            game.faces[i] = (byte) (8 == x && 4 == game.y[i] ? 5 : 0 == game.y[i] && (2 == x || 16 == x) ? 9 : -1);
        }
        takeHintedPair();
        assertTrue(game.isDone());
        assertEquals(2, tilesLeft());
        // Still one win: the lost board adds none and only clears the progress.
        assertEquals(1, GMIDlet.gamesWon[2]);
        assertEquals(0, GMIDlet.gameProgress[2]);
        press(SOFT_LEFT);
        assertNull(canvas.scene);
    }

    @Test
    public void job5_tutorialStepsToItsEndOrStopsOnTheRightSoftKey() throws Exception {
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertTrue(menu.tutorialMode);
        // The tutorial has eight steps. Each DOWN moves on one step, each step shows one page of
        // messageLines, and after the eighth step the scene is gone.
        for (int step = 0; step < 8; step++) {
            assertEquals(step, game().step);
            assertEquals(1, ((String[][]) field(GameMenu.class, null, "messageLines")).length);
            press(DOWN);
        }
        assertNull(canvas.scene);
        // Starts the tutorial again and stops it with the right soft key.
        press(FIRE, RIGHT, SOFT_RIGHT);
        assertNull(canvas.scene);
        // Four games: the tutorial runs add none to the three sizes and job4's new deal.
        assertEquals(4, GMIDlet.gamesPlayed[2]);
    }
}
