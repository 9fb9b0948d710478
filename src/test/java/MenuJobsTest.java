/*
 * Walks the menu from a first start with nothing stored, one job after another in name order. Each
 * job begins on the menu index and open screen that the job before it left. Private menu state is
 * read by reflection through field. restart overwrites the in-memory settings with other values
 * and reloads them from storage, so an assert after it passes only if the value was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu's jobs, one after another in one run of the MIDlet, from its first start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends RunningMidlet {

    private static int menuIndex() throws Exception {
        return ((Integer) field(GameMenu.class, menu, "menuIndex")).intValue();
    }

    private static String[][] message() throws Exception {
        return (String[][]) field(GameMenu.class, null, "messageLines");
    }

    /** Settings as the next start reads them. */
    private static void restart() {
        GMIDlet.languageIndex = 0;
        GMIDlet.soundOn = true;
        GMIDlet.gameProgress = new int[3];
        GMIDlet.loadSettings();
    }

    @Test
    public void job01_firstStartChoosesTheLanguageOnce() throws Exception {
        assertTrue(menu.languageMenuOpen);
        // RIGHT from the first language wraps to index 2, and a second RIGHT goes to 1. LEFT
        // returns to 2, and FIRE picks it, which gives the German "Optionen".
        press(RIGHT);
        assertEquals(2, GMIDlet.languageIndex);
        press(RIGHT);
        assertEquals(1, GMIDlet.languageIndex);
        press(LEFT, FIRE);
        assertFalse(menu.languageMenuOpen);
        assertEquals("Optionen", GMIDlet.texts[0][3]);
        // the sound chooser's label, which picks its soft-key image
        assertEquals(GMIDlet.texts[1][0], canvas.leftStatusText);
        restart();
        assertTrue(GMIDlet.hasLanguage());
        assertEquals(2, GMIDlet.languageIndex);
    }

    @Test
    public void job02_soundChooserLeadsToTheMainMenu() throws Exception {
        assertTrue(menu.introShowing);
        // RIGHT turns the sound off and LEFT turns it back on. FIRE keeps the choice and opens the
        // main menu with its music loaded.
        press(RIGHT);
        assertFalse(GMIDlet.soundOn);
        press(LEFT, FIRE);
        assertFalse(menu.introShowing);
        assertTrue(GMIDlet.soundOn);
        assertEquals(GMIDlet.texts[1][0], canvas.leftStatusText);
        assertEquals(GMIDlet.texts[1][3], canvas.rightStatusText);
        assertTrue(null != field(GameMenu.class, null, "music"));
    }

    @Test
    public void job03_mainMenuRunsRoundItsSevenEntries() throws Exception {
        // Seven entries wrap: five RIGHTs reach 5, two more go through 6 back to 0, and LEFT from
        // 0 wraps to 6.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(5, menuIndex());
        press(RIGHT, RIGHT);
        assertEquals(0, menuIndex());
        press(LEFT);
        assertEquals(6, menuIndex());
        // RIGHT returns to 0, '*' raises sequenceIndex to 1, and '#' brings it back to 0.
        press(RIGHT, '*');
        assertEquals(1, ((Integer) field(GameMenu.class, menu, "sequenceIndex")).intValue());
        press('#');
        assertEquals(0, ((Integer) field(GameMenu.class, menu, "sequenceIndex")).intValue());
    }

    @Test
    public void job04_optionsKeepSoundAndLanguageAfterARestart() throws Exception {
        // Index 3 is Options. The first FIRE turns the sound off. RIGHT and FIRE switch to
        // English, whose soft-key label reads "Yes". RIGHT and FIRE then close the submenu.
        press(RIGHT, RIGHT, RIGHT, FIRE);
        assertTrue(menu.submenuOpen);
        press(FIRE);
        assertFalse(GMIDlet.soundOn);
        press(RIGHT, FIRE);
        assertEquals(1, GMIDlet.languageIndex);
        assertEquals("Options", GMIDlet.texts[0][3]);
        assertEquals("Yes", canvas.leftStatusText);
        press(RIGHT, FIRE);
        assertFalse(menu.submenuOpen);
        restart();
        assertFalse(GMIDlet.soundOn);
        assertEquals(1, GMIDlet.languageIndex);
    }

    @Test
    public void job05_aboutShowsTheVersionAndPages() throws Exception {
        // From Options, RIGHT reaches About. Its first page must name the version, and DOWN moves
        // to page 1.
        press(RIGHT, FIRE);
        assertTrue(menu.aboutOpen);
        assertTrue(message()[0][1].indexOf("1.0.0") >= 0);
        press(DOWN);
        assertEquals(1, ((Integer) field(GameMenu.class, null, "messagePage")).intValue());
        press(SOFT_RIGHT);
        assertFalse(menu.aboutOpen);
    }

    @Test
    public void job06_moreGamesHidesWithoutTheJadAttribute() throws Exception {
        assertEquals(4, menuIndex());
        // With no override, the More games entry is skipped, so RIGHT from 4 goes straight to 6.
        // With the override set, entry 5 counts again, and six LEFTs go 6, 5, ... 0.
        GMIDlet.languageOverride = null;
        press(RIGHT);
        assertEquals(6, menuIndex());
        GMIDlet.languageOverride = "more-games";
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, menuIndex());
    }

    @Test
    public void job08_gameHelpAndStatisticsWithItsReset() throws Exception {
        // Seeds game 0's statistics, so the reset below has something to clear. One win in four
        // games is 25 percent.
        GMIDlet.gamesPlayed[0] = 4;
        GMIDlet.gamesWon[0] = 1;
        GMIDlet.winPercent[0] = 25;
        press(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertTrue(menu.gameHelpOpen);
        // Compares only the first ten characters of the help text with the text group's first
        // entry.
        assertEquals(GMIDlet.texts[8][0].substring(0, 10), message()[0][0].substring(0, 10));
        // From help, LEFT LEFT FIRE opens the statistics. The left soft key asks to reset them,
        // and FIRE confirms, which zeroes them.
        press(SOFT_RIGHT, LEFT, LEFT, FIRE);
        assertTrue(menu.rankingOpen);
        press(SOFT_LEFT);
        assertTrue(menu.confirmOpen);
        press(FIRE);
        assertFalse(menu.confirmOpen);
        assertEquals(0, GMIDlet.winPercent[0]);
        assertEquals(0, GMIDlet.gamesPlayed[0]);
        press(SOFT_RIGHT, SOFT_RIGHT);
        assertFalse(menu.submenuOpen);
    }

    @Test
    public void job09_hidingTheCanvasShowsThePausedScreen() throws Exception {
        // Waits 200 ms so the game loop can take the hide and show the paused screen. The right
        // soft key resumes.
        canvas.hideNotify();
        Thread.sleep(200);
        assertTrue(canvas.paused);
        assertEquals(GMIDlet.texts[1][1], canvas.rightStatusText);
        press(SOFT_RIGHT);
        assertFalse(canvas.paused);
        assertEquals(GMIDlet.texts[1][3], canvas.rightStatusText);
    }

    @Test
    public void job10_submenuOffersContinueForAStoredGame() throws Exception {
        // Stores progress for game 1 and reloads it, so its submenu opens with Continue offered
        // and selected at item 0.
        GMIDlet.gameProgress[1] = 2;
        GMIDlet.saveSettings();
        restart();
        press(RIGHT, FIRE);
        assertTrue(menu.continueAvailable);
        assertEquals(0, ((Integer) field(GameMenu.class, menu, "itemIndex")).intValue());
        press(SOFT_RIGHT, LEFT);
    }
}
