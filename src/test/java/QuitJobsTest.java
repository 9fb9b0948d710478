/*
 * Checks both ways out of the main menu. LEFT wraps to Exit, and the right soft key also asks to
 * exit, where SOFT_RIGHT answers No. More games asks again, and Yes there ends the MIDlet, after
 * which MicroEmulator's current MIDlet is no longer GMIDlet's.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit and More games: No returns to the menu, Yes ends the MIDlet. */
public class QuitJobsTest extends RunningMidlet {

    @Test
    public void exitAsksAndMoreGamesEndsTheMidlet() throws Exception {
        toMainMenu();
        press(LEFT, FIRE);
        assertTrue(menu.confirmOpen);
        press(SOFT_RIGHT);
        assertFalse(menu.confirmOpen);
        press(SOFT_RIGHT);
        assertTrue(menu.confirmOpen);
        press(SOFT_RIGHT, LEFT, FIRE);
        assertTrue(menu.moreGamesOpen);
        assertSame(GMIDlet.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        press(FIRE);
        assertTrue(menu.confirmOpen);
        press(FIRE);
        // Waits for the emulator to leave the MIDlet before checking that it has.
        Thread.sleep(500);
        assertTrue(GMIDlet.midlet != org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
