/*
 * Opens the dialog on title row 3, checks that the right soft key closes it back to the menu, then
 * confirms with the left soft key and waits for the MIDlet to leave.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesIT {
    @Test
    public void moreGamesBackReturnsAndConfirmOpensThePageAndQuits() throws Exception {
        Phone phone = Phone.start();
        Object dialog = Phone.get(phone.game, "exitDialog");
        Object menu = Phone.get(phone.game, "menu");
        // Three DOWN presses from row 0 land on row 3.
        for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(Phone.is(dialog, "visible"));
        assertEquals(3, Phone.getInt(dialog, "mode"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.is(dialog, "visible"));
        assertTrue(Phone.is(menu, "visible"));

        phone.press(Phone.FIRE);
        phone.keyDown(Phone.LEFT_SOFT);
        phone.waitForExit();
    }
}
