/*
 * Checks the static parts the menu relies on, without keys. These are the per-language text
 * tables, the storage round trip of settings and statistics, palette replacement in a PNG, and
 * Sprite sequence playback. Each test sets the shared GMIDlet statics it needs before it calls the
 * helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the menu rests on: texts, settings, recolouring and sprites. */
public class MenuRulesTest extends RunningMidlet {

    @Test
    public void textsHoldEveryGroupTheMenuReadsInBothLanguages() {
        // Indexes 0 and 1 both give "Options": with no language stored, the first language is
        // used.
        String[] options = { "Options", "Options", "Optionen" };
        for (int language = 0; language <= 2; language++) {
            // with no language stored the first one serves
            GMIDlet.languageIndex = language;
            GMIDlet.applyLanguage();
            assertEquals(options[language], GMIDlet.texts[0][3]);
            // The group lengths that the menu indexes into. A shorter group would fail there with
            // an out-of-range index.
            assertEquals(11, GMIDlet.texts[1].length);
            assertEquals(7, GMIDlet.texts[2].length);
            assertEquals(8, GMIDlet.texts[4].length);
            assertEquals(6, GMIDlet.texts[5].length);
            assertEquals(5, GMIDlet.texts[13].length);
            assertEquals(6, GMIDlet.texts[17].length);
            assertEquals(2, GMIDlet.texts[20].length);
            // indexOf('%') > 0 demands a '%' after the first character of this text.
            assertTrue(GMIDlet.texts[12][0].indexOf('%') > 0);
        }
    }

    @Test
    public void settingsAndStatisticsSurviveARestart() {
        GMIDlet.languageIndex = 2;
        GMIDlet.soundOn = false;
        GMIDlet.gameProgress[2] = 3;
        // Four games and one win give 25 percent. endGame also clears game 1's progress from 2 to
        // 0.
        for (int i = 0; i < 4; i++) {
            GMIDlet.newGame(1);
        }
        GMIDlet.gameProgress[1] = 2;
        GMIDlet.endGame(1, true);
        // Overwrites everything in memory before loadSettings, so each assert after it reads what
        // was stored.
        GMIDlet.languageIndex = 0;
        GMIDlet.soundOn = true;
        GMIDlet.gameProgress = new int[3];
        GMIDlet.winPercent = new int[3];
        GMIDlet.loadSettings();
        assertEquals(2, GMIDlet.languageIndex);
        assertTrue(!GMIDlet.soundOn);
        assertEquals(3, GMIDlet.gameProgress[2]);
        assertEquals(0, GMIDlet.gameProgress[1]);
        assertEquals(25, GMIDlet.winPercent[1]);
        // resetStatistics must also store the zeroes, because the reload after it would otherwise
        // bring the old figures back.
        GMIDlet.resetStatistics(1);
        GMIDlet.loadSettings();
        assertEquals(0, GMIDlet.winPercent[1]);
        assertEquals(0, GMIDlet.gamesPlayed[1]);
    }

    @Test
    public void recolouringPutsThePaletteRowInThePattern() throws Exception {
        // The row holds 18 palette bytes followed by a big-endian CRC32 over "PLTE" and those
        // bytes, which is the checksum a PNG chunk carries. The assertion proves that the row's
        // checksum is valid.
        byte[] row = { -1, -52, -52, -14, -63, -63, -27, -73, -73, -1, -47, -47, -11, -57, -57, -1, -39, -39, 9, -80, 121, -57 };
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes());
        crc.update(row, 0, 18);
        // The first byte is masked as a long (0xFFL), so the shift by 24 cannot turn negative the
        // way an int would.
        assertEquals(crc.getValue(), (row[18] & 0xFFL) << 24 | (row[19] & 0xFF) << 16 | (row[20] & 0xFF) << 8 | (row[21] & 0xFF));
        // loadRecoloredImage puts the row in place of the image's palette. The top-left pixel,
        // with alpha masked off, must take the colour the test expects from the row.
        Image image = GMIDlet.loadRecoloredImage("/bg_pattern.png", row);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFFCCCC, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void spritesPlayTheirSequences() throws Exception {
        Sprite box = new Sprite("/box.spr");
        // Sequence 1 played once: setFrame(0, true) leaves a frame that is not 0, and five steps
        // later it is back at 0.
        box.setSequence(1, false);
        box.setFrame(0, true);
        assertTrue(0 != box.animFrame);
        for (int i = 0; i < 5; i++) {
            box.nextFrame();
        }
        assertEquals(0, box.animFrame);
        Sprite arrows = new Sprite("/sarrow.spr");
        // Sequence 2 looped: one step gives frame 2.
        arrows.setSequence(2, true);
        arrows.nextFrame();
        assertEquals(2, arrows.animFrame);
        Sprite rating = new Sprite("/rating.spr");
        // The looped sequence runs through frames 0 to 3 and wraps, so the fifth frame seen is 0
        // again.
        rating.setSequence(0, true);
        int[] seen = new int[5];
        for (int i = 0; i < 5; i++) {
            seen[i] = rating.animFrame;
            rating.nextFrame();
        }
        assertEquals(0, seen[0]);
        assertEquals(3, seen[3]);
        assertEquals(0, seen[4]);
    }
}
