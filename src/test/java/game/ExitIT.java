/*
 * Drives the exit row of the title menu through the exit dialog: declining returns to the menu,
 * and accepting shows a second page, then a held left soft key makes the MIDlet leave the
 * emulator.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitIT {
    @Test
    public void exitAsksTwiceAndNoReturnsToTheMenu() throws Exception {
        Phone phone = Phone.start();
        Object dialog = Phone.get(phone.game, "exitDialog");
        Object menu = Phone.get(phone.game, "menu");
        phone.press(Phone.UP); // row 7 wraps from row 0
        phone.press(Phone.FIRE);
        assertTrue(Phone.is(dialog, "visible"));
        assertEquals(7, Phone.getInt(dialog, "mode"));
        phone.press(Phone.RIGHT_SOFT); // no
        assertFalse(Phone.is(dialog, "visible"));
        assertTrue(Phone.is(menu, "visible"));

        // The cursor still rests on row 7, so FIRE reopens the same dialog.
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT); // yes: the second page
        assertEquals(1, Phone.getInt(dialog, "stage"));
        assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // Only a key-down is sent; waitForExit then polls until another MIDlet is current, up to
        // the 60-second deadline.
        phone.keyDown(Phone.LEFT_SOFT);
        phone.waitForExit();
    }
}
