/*
 * Checks Sudoku's rules on a HelpScene built directly, not reached through the menus, so each test
 * drives update with key codes and reads the grid arrays. The tests cover cursor wrapping, key
 * handling on given and open cells in pen and pencil mode, and a full grid with a repeated digit.
 * Each test gets a fresh deal from dealt. A last test checks that the tutorial texts fit one
 * message page in both languages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sudoku's rules on a scene of its own: the moves it takes and refuses, a full grid that fails. */
public class SudokuRulesTest extends RunningMidlet {

    /** The soft-key images the scene names load with the main menu. */
    @BeforeClass
    public static void toMenu() throws Exception {
        toMainMenu();
    }

    private static HelpScene dealt() {
        HelpScene game = new HelpScene();
        // update(0) sends no key and only advances the scene, repeated until it leaves the
        // animating state so a test starts on a playable grid.
        game.init(176, 208, 1);
        while (GameMenu.stateAnimating == game.getGameState()) {
            game.update(0);
        }
        return game;
    }

    @Test
    public void arrowsWrapRoundTheEdgesOfTheGrid() {
        HelpScene game = dealt();
        game.cursor = 0;
        game.update(Canvas.LEFT);
        // Left from cell 0 wraps to the end of its row, cell 8, and up from 8 wraps to the bottom
        // row: 8 + 72 = 80.
        assertEquals(8, game.cursor);
        game.update(Canvas.UP);
        assertEquals(80, game.cursor);
        game.update(Canvas.RIGHT);
        // Right from 80 wraps to 72, and down from 72 wraps to the top row at 0.
        game.update(Canvas.DOWN);
        assertEquals(0, game.cursor);
    }

    @Test
    public void givensRefuseDigitsAndMarksGoOnlyInEmptyCells() {
        HelpScene game = dealt();
        game.cursor = 0;
        while (!game.given[game.cursor]) {
            game.cursor++;
        }
        int digit = game.value[game.cursor];
        game.update('0');
        game.update('0' + digit % 9 + 1);
        // Switches to pencil mode, so the following 4 would be a mark, and a given keeps none.
        game.update(GameCanvas.leftSoftKey);
        game.update('4');
        assertEquals(digit, game.value[game.cursor]);
        assertEquals(0, game.marks[game.cursor]);
        while (game.given[game.cursor]) {
            game.cursor++;
        }
        game.update('4');
        game.update('6');
        game.update('4');
        // Still in pencil mode, 4 toggles on and off, leaving 6 at bit 6-1.
        assertEquals(1 << 5, game.marks[game.cursor]);
        game.update(GameCanvas.leftSoftKey);
        game.update('2');
        // Writing a pen digit also clears the cell's marks.
        assertEquals(2, game.value[game.cursor]);
        assertEquals(0, game.marks[game.cursor]);
        game.update(GameCanvas.leftSoftKey);
        game.update('7');
        assertEquals(0, game.marks[game.cursor]);
        // The cell is filled, so pencil 7 adds no mark, yet 0 still clears the value in pencil
        // mode.
        game.update('0');
        assertEquals(0, game.value[game.cursor]);
    }

    @Test
    public void aFullGridWithARepeatedDigitDoesNotWin() {
        HelpScene game = dealt();
        System.arraycopy(game.solution, 0, game.value, 0, 81);
        game.cursor = 80;
        while (game.given[game.cursor]) {
            game.cursor--;
        }
        // Replaces the last open cell's solution digit with digit % 9 + 1, so one row, column and
        // box repeat a digit while the grid stays full.
        game.update('0' + game.solution[game.cursor] % 9 + 1);
        assertFalse(game.isDone());
        assertTrue(game.isReady());
        assertEquals(0, game.getGameState());
    }

    @Test
    public void tutorialStepsFitOneMessagePageInBothLanguages() throws Exception {
        for (int language = 1; language <= 2; language++) {
            GMIDlet.languageIndex = language;
            GMIDlet.applyLanguage();
            for (int step = 10; step < 17; step++) {
                // The steps are entries 10 to 16 of text group 11, set the way the tutorial shows
                // them. The private messageLines field, read by reflection, must hold a single
                // page.
                GameMenu.setMessage(GMIDlet.texts[11][step], true);
                assertEquals(1, ((String[][]) field(GameMenu.class, null, "messageLines")).length);
            }
        }
    }
}
