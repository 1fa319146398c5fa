/*
 * Boots the emulated phone and checks the start-up path by reflection on game fields. First the
 * loader has finished, the play field exists and the title music is playing. The splash must then
 * last over two seconds before state 3 shows the menu. Repeating timer rows keep firing, and the
 * tick keeps advancing after an extra showNotify.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartIT {
    @Test
    public void loadingLeadsToTheSplashWhichTimesOutIntoTheTitleMenu() throws Exception {
        Phone phone = Phone.boot();
        Object game = phone.game;
        assertEquals(100, Phone.getInt(Phone.get(game, "loader"), "elapsed"));
        assertNotNull(Phone.get(game, "playField"));
        assertEquals(Player.STARTED, ((Player) Phone.get(game, "titleMusic")).getState());
        // The clock starts only after the music check, so 2000 ms is a loose lower bound under the
        // nominal 3 s.
        long shown = System.currentTimeMillis();
        phone.waitForState(3);
        assertTrue("the splash stays about 3 s", System.currentTimeMillis() - shown > 2000);
        assertTrue(Phone.is(Phone.get(game, "menu"), "visible"));
        // the splash's one-shot row was dropped after firing; the 50 ms repaint row repeats
        assertEquals(0, ((int[][]) Phone.get(Phone.get(game, "splash"), "rows"))[0][0]);
        int[] repaint = ((int[][]) Phone.get(Phone.get(game, "defaultList"), "rows"))[0];
        // The row's second slot is captured first, so the wait passes only on a later firing, not
        // on one already recorded.
        int stamp = repaint[1];
        phone.waitFor("the repaint row again", () -> repaint[0] != 0 && repaint[1] > stamp);
        // a show while already shown leaves the timers' clock where it was
        int[] tick = new int[1];
        // Tick is read and showNotify called in one event-thread task, so no tick slips in between
        // them.
        phone.onEventThread(() -> { tick[0] = Phone.getInt(game, "tick"); Phone.call(game, "showNotify", new Object[0]); return true; });
        phone.waitFor("the next tick", () -> Phone.getInt(game, "tick") != tick[0]);
        assertTrue(Phone.getInt(game, "tick") > tick[0]);
    }
}
