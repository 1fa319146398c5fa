/*
 * Walks the title menu on a shared phone: the cursor wrapping over its eight rows, the settings
 * screen keeping a confirmed change and dropping a cancelled one, help and about scrolling to a
 * clamped end, and the title music stopping and restarting with hide and show notifications.
 * Before each test the phone is back on the title with the cursor on row 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu and the screens it opens. */
public class MenuIT {
    private static Phone phone;
    private Object game, menu;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
    }

    @Before
    public void title() throws Exception {
        phone.toTitle();
        game = phone.game;
        menu = Phone.get(game, "menu");
    }

    @Test
    public void titleMenuWrapsOverItsRowsAndChoosesWithTheLeftSoftKey() throws Exception {
        // UP from row 0 wraps to row 7, and three DOWN presses run 7, 0, 1, 2.
        phone.press(Phone.UP);
        assertEquals(7, Phone.getInt(menu, "cursorPos"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(2, Phone.getInt(menu, "cursorPos"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(4, phone.state());
        assertEquals(3, Phone.getInt(game, "menuChoice"));
        assertFalse(Phone.is(menu, "visible"));
    }

    @Test
    public void settingsKeepAConfirmedChangeAndDropACancelledOne() throws Exception {
        Object settings = Phone.get(game, "settingsScreen");
        int difficulty = Phone.getInt(game, "difficulty");
        openRow(4);
        assertTrue(Phone.is(settings, "visible"));
        // On the music row RIGHT turns music off; on the difficulty row RIGHT steps it by one
        // modulo 3, so 2 wraps to 0. FIRE confirms both.
        phone.press(Phone.RIGHT); // music off
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT); // difficulty up
        phone.press(Phone.FIRE);
        assertFalse(Phone.is(settings, "visible"));
        assertTrue(Phone.is(menu, "visible"));
        assertFalse(Phone.is(game, "musicOn"));
        assertEquals((difficulty + 1) % 3, Phone.getInt(game, "difficulty"));
        assertFalse(((Player) Phone.get(game, "titleMusic")).getState() == Player.STARTED);

        // The cursor is still on row 4, so openRow presses nothing before reopening.
        openRow(4);
        phone.press(Phone.LEFT); // music on, not confirmed
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        // The right soft key cancels: music stays off, and reopening shows the difficulty from the
        // first confirm.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.is(menu, "visible"));
        assertFalse(Phone.is(game, "musicOn"));
        openRow(4);
        assertEquals((difficulty + 1) % 3, Phone.getInt(game, "difficulty"));
        phone.press(Phone.LEFT);
        // Left soft confirms this time, turning music on and restarting the title music.
        phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.is(game, "musicOn"));
        assertEquals(Player.STARTED, ((Player) Phone.get(game, "titleMusic")).getState());
    }

    @Test
    public void helpScrollsAndTheRightSoftKeyReturnsToTheMenu() throws Exception {
        scrollsAndReturns(5, "helpScreen");
    }

    @Test
    public void aboutScrollsAndTheRightSoftKeyReturnsToTheMenu() throws Exception {
        scrollsAndReturns(6, "aboutScreen");
    }

    @Test
    public void titleMusicStopsWhenHiddenAndComesBackWhenShown() throws Exception {
        final Player music = (Player) Phone.get(game, "titleMusic");
        assertEquals(Player.STARTED, music.getState());
        // The notifications are sent on the event thread, as the emulator delivers them.
        phone.onEventThread(new Phone.Check() { public boolean ok() throws Exception { Phone.call(game, "hideNotify", new Object[0]); return true; } });
        assertFalse(music.getState() == Player.STARTED);
        assertTrue(Phone.is(game, "musicOn"));
        phone.onEventThread(new Phone.Check() { public boolean ok() throws Exception { Phone.call(game, "showNotify", new Object[0]); return true; } });
        assertEquals(Player.STARTED, music.getState());
    }

    /** Moves the cursor down from where it is to row and chooses it. */
    private void openRow(int row) throws Exception {
        // Eight presses reach any of the eight rows from any start; the assert catches a row the
        // cursor never stops on.
        for (int i = 0; i < 8 && Phone.getInt(menu, "cursorPos") != row; i++) phone.press(Phone.DOWN);
        assertEquals(row, Phone.getInt(menu, "cursorPos"));
        phone.press(Phone.FIRE);
    }

    /** Scrolls down to where scrolling stops (the text's end, or at once if it fits), then back up. */
    private void scrollsAndReturns(int row, String screenName) throws Exception {
        Object screen = Phone.get(game, screenName);
        openRow(row);
        assertTrue(Phone.is(screen, "visible"));
        // DOWN is held, so the screen keeps scrolling until its bottom edge reaches the content
        // height.
        phone.keyDown(Phone.DOWN);
        phone.waitFor("the text's end", () -> Phone.getInt(screen, "scrollY") + Phone.getInt(screen, "height") >= Phone.getInt(screen, "contentHeight"));
        int bottom = Phone.getInt(screen, "scrollY");
        // Held 300 ms longer, scrollY must not pass the end.
        Thread.sleep(300); // and no further
        phone.keyUp(Phone.DOWN);
        assertEquals(bottom, Phone.getInt(screen, "scrollY"));
        int viewport = Phone.getInt(screen, "height");
        int content = Phone.getInt(screen, "contentHeight");
        // The end is content minus viewport, at least 0, within 6 pixels: content 300 in a
        // viewport 180 high gives 114 to 126, and content that fits gives 0, which skips the UP
        // check.
        assertEquals(Math.max(0, content - viewport), bottom, 6);
        if (bottom > 0) phone.hold(Phone.UP, "scrolling back", () -> Phone.getInt(screen, "scrollY") < bottom);
        // Held until the screen is hidden and the menu shown, so the key is seen however the
        // screen reads keys.
        phone.hold(Phone.RIGHT_SOFT, "the menu", () -> !Phone.is(screen, "visible") && Phone.is(menu, "visible"));
    }
}
