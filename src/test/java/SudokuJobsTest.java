/*
 * Plays the Sudoku submenu's jobs in name order within one running MIDlet, so each test starts
 * from the screen and stored data the previous one left behind. Keys go in through press, and the
 * tests then read the current HelpScene's value, given, marks and cursor arrays, its status texts
 * and GMIDlet's counters. job1 ends on a level-3 game that job2 and job3 reuse. job3 and job5
 * store a game and then continue it. The helpers givens and win turn the dealt grid into the input
 * that HelpScene.solve takes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Sudoku jobs from its submenu, one after another in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SudokuJobsTest extends RunningMidlet {

    /**
     * The cast throws ClassCastException when the current scene is anything but a HelpScene, such
     * as a menu.
     */
    private static HelpScene sudoku() throws Exception {
        return (HelpScene) scene();
    }

    /** The puzzle as dealt: the givens, 0 elsewhere. */
    private static int[] givens(HelpScene game) {
        int[] grid = new int[81];
        for (int i = 0; i < 81; i++) {
            grid[i] = game.given[i] ? game.value[i] : 0;
        }
        return grid;
    }

    /**
     * Scans from cell 0 for the first cell whose given flag equals the argument. With no such cell
     * the index runs past 80 and throws ArrayIndexOutOfBoundsException.
     */
    private static int firstCell(HelpScene game, boolean given) {
        int i = 0;
        while (game.given[i] != given) {
            i++;
        }
        return i;
    }

    /** Pause, then Save and quit: back in the submenu with the cursor on Continue. */
    private static void saveAndQuit() throws Exception {
        press(SOFT_RIGHT, RIGHT, FIRE);
    }

    @Test
    public void job1_levelsDealOneSolutionWithFewerGivensAndKeysWriteDigits() throws Exception {
        toMainMenu();
        press(RIGHT, FIRE, FIRE);
        // 82 is above the 81 cells, so level 1 passes with any count, and each later level must
        // deal strictly fewer givens than the one before.
        int last = 82;
        for (int level = 1; level <= 3; level++) {
            HelpScene game = sudoku();
            int givens = 0;
            for (int i = 0; i < 81; i++) {
                givens += game.given[i] ? 1 : 0;
            }
            assertTrue(givens < last);
            last = givens;
            // Asking solve for up to two solutions and getting 1 shows the dealt puzzle has
            // exactly one.
            assertEquals(1, HelpScene.solve(givens(game), 2, null));
            if (level < 3) {
                saveAndQuit();
                // Moves the cursor level+1 items from Continue: two presses after level 1 and
                // three after level 2.
                for (int i = 0; i <= level; i++) {
                    press(RIGHT);
                }
                press(FIRE);
            }
        }
        HelpScene game = sudoku();
        assertEquals(3, game.level);
        press(RIGHT, DOWN);
        // 50 is one right (41) and one down (50) from the centre cell 40.
        assertEquals(50, game.cursor);
        // Setting the cursor directly puts it on an open cell without walking there with arrows.
        game.cursor = firstCell(game, false);
        press('7');
        assertEquals(7, game.value[game.cursor]);
        press('0');
        assertEquals(0, game.value[game.cursor]);
        game.cursor = firstCell(game, true);
        int digit = game.value[game.cursor];
        // digit % 9 + 1 always differs from digit (4 gives 5, 9 gives 1), so an unchanged value
        // shows the given refused both keys.
        press('0', '0' + digit % 9 + 1);
        assertEquals(digit, game.value[game.cursor]);
    }

    @Test
    public void job2_softKeySwitchesBetweenPenAndPencilMarks() throws Exception {
        HelpScene game = sudoku();
        assertEquals(GMIDlet.texts[1][5], canvas.leftStatusText);
        game.cursor = firstCell(game, false);
        // In pencil mode 3 toggles its mark on and off again, leaving only 5, whose mark is bit
        // 5-1.
        press(SOFT_LEFT, '3', '5', '3');
        assertTrue(game.pencil);
        assertEquals(GMIDlet.texts[1][6], canvas.leftStatusText);
        assertEquals(1 << 4, game.marks[game.cursor]);
        assertEquals(0, game.value[game.cursor]);
        press(SOFT_LEFT);
        assertFalse(game.pencil);
        assertEquals(GMIDlet.texts[1][5], canvas.leftStatusText);
    }

    @Test
    public void job3_saveAndQuitThenContinueAfterARestart() throws Exception {
        HelpScene game = sudoku();
        game.value[firstCell(game, false)] = 4;
        saveAndQuit();
        assertTrue(menu.continueAvailable);
        // Clearing gameProgress and reloading the settings shows that the stored-game flag for
        // Sudoku comes back from what was saved.
        GMIDlet.gameProgress = new int[3];
        GMIDlet.loadSettings();
        assertEquals(1, GMIDlet.gameProgress[1]);
        press(FIRE);
        HelpScene continued = sudoku();
        // A different object proves the grid was restored from storage rather than kept in memory.
        assertNotSame(game, continued);
        assertEquals(3, continued.level);
        assertArrayEquals(game.value, continued.value);
        assertArrayEquals(game.marks, continued.marks);
        assertTrue(java.util.Arrays.equals(game.given, continued.given));
    }

    /** Fills the grid with its solution, the last open cell by key. */
    private static void win(HelpScene game) throws Exception {
        int[] solution = givens(game);
        // With a limit of 1, solve fills the array in place with the solution, which is then read
        // back.
        HelpScene.solve(solution, 1, null);
        int last = 80;
        while (game.given[last]) {
            last--;
        }
        // Copies the whole solution, then clears the last open cell and types its digit, so the
        // win is reached through key handling.
        System.arraycopy(solution, 0, game.value, 0, 81);
        game.value[last] = 0;
        game.cursor = last;
        press('0' + solution[last]);
    }

    @Test
    public void job4_aFullGridThatKeepsTheRulesWins() throws Exception {
        HelpScene game = sudoku();
        win(game);
        assertTrue(game.isDone());
        assertEquals(GMIDlet.texts[1][0], canvas.rightStatusText);
        assertEquals(0, GMIDlet.gameProgress[1]);
        // 1 holds only because no earlier job in this run won a game.
        assertEquals(1, GMIDlet.gamesWon[1]);
        press(SOFT_LEFT);
        assertFalse(GameMenu.playing);
        assertFalse(menu.continueAvailable);
    }

    @Test
    public void job5_continueAfterAWonGameDealsAnEasyOne() throws Exception {
        // a stored Medium game, continued and won; the screen is hidden and Save and quit chosen
        press(RIGHT, FIRE);
        sudoku().value[firstCell(sudoku(), false)] = 4;
        saveAndQuit();
        press(FIRE);
        win(sudoku());
        // Hides the screen after the win, before the keys that choose Save and quit.
        canvas.pause();
        press(RIGHT, FIRE, FIRE);
        HelpScene game = sudoku();
        assertEquals(1, game.level);
        // Every open cell is empty, so this is a fresh deal and not the won grid.
        for (int i = 0; i < 81; i++) {
            assertTrue(game.given[i] || 0 == game.value[i]);
        }
        // Leaves a stored game and returns to the submenu, where job6's arrow presses begin.
        saveAndQuit();
    }

    @Test
    public void job6_tutorialRunsToItsEndOrStopsOnTheRightSoftKey() throws Exception {
        // Kept so the last check can show the tutorial never counts as a played game.
        int played = GMIDlet.gamesPlayed[1];
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        HelpScene tutorial = sudoku();
        assertEquals(5, tutorial.level);
        // Six steps forward and one back leave it on step 5.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, UP);
        assertEquals(5, tutorial.step);
        assertTrue(tutorial.pencil);
        press(FIRE, FIRE);
        assertNull(canvas.scene);
        press(FIRE);
        sudoku();
        press(SOFT_RIGHT);
        assertNull(canvas.scene);
        assertFalse(GameMenu.playing);
        assertEquals(played, GMIDlet.gamesPlayed[1]);
    }
}
