/*
 * Drives the three SMS unlocks on one phone that is started once for the whole class. Before each
 * test the send outcome is reset to failure, all three unlock records are zeroed and the game
 * returns to the title, so the tests can run in any order. Each test opens an unlock dialog, where
 * playState reads 4, and presses soft keys. It then checks the MessageSender status, the record
 * store and the play state, all read by reflection.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The SMS unlocks. The emulator has no SMS service: sends fail unless a test makes them succeed. */
public class UnlockIT {
    /**
     * Shared by every test; only what unpaid resets is restored between them.
     */
    private static Phone phone;
    private static Object game;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
        game = phone.game;
    }

    @Before
    public void unpaid() throws Exception {
        // Every send fails from here on unless a test sets this true afterwards.
        Connection.succeed = false;
        // A value of 2 in first is what two successful sends write.
        phone.writeRecord("first", 0);
        phone.writeRecord("second", 0);
        phone.writeRecord("third", 0);
        phone.toTitle();
    }

    private int status() throws Exception {
        return ((Integer) phone.getStatic("unnamed.MessageSender", "status")).intValue();
    }

    private int selectedLevel() throws Exception {
        return ((Integer) phone.getStatic("unnamed.GameCanvas", "selectedLevel")).intValue();
    }

    /** Versus: one second into the round the first unlock opens. */
    private void firstDialog() throws Exception {
        // Returns to the title first, so the failure loop can call this again after each dialog
        // ends.
        phone.toTitle();
        phone.fight(1, 0);
        phone.waitForPlayState(4);
        // Level 1 marks the first unlock's dialog; the other tests expect 2 and 3.
        assertEquals(1, selectedLevel());
    }

    @Test
    public void aFailedOrCancelledFirstUnlockLeavesItLockedAndGoesBackToTheTitle() throws Exception {
        // Runs twice to show a failed send returns cleanly to state 3 and the dialog can open
        // again.
        for (int i = 0; i < 2; i++) {
            firstDialog();
            phone.press(Phone.LEFT_SOFT);
            // With sending failing, status holds 2 until the return to state 3 resets it to 0.
            assertEquals(2, status());
            phone.waitForState(3);
            assertEquals(0, status());
            assertEquals(0, phone.readRecord("first"));
        }
        firstDialog();
        // Right soft leaves at once: state 3 is checked without waiting, and the record is
        // untouched.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
        assertEquals(0, phone.readRecord("first"));
    }

    @Test
    public void twoSuccessfulSendsPayTheFirstUnlockAndTheRoundGoesOn() throws Exception {
        Connection.succeed = true;
        firstDialog();
        for (int sms = 1; sms <= 2; sms++) {
            phone.press(Phone.LEFT_SOFT);
            assertEquals(3, status());
            // A copy of the loop counter, because the lambda needs an effectively final value.
            final int sent = sms;
            phone.waitFor("send " + sms, () -> Phone.getInt(game, "clearCount") == sent && status() == 1);
            // The dialog stays open between the two sends.
            assertEquals(4, Phone.getInt(game, "playState"));
        }
        phone.waitFor("the record", () -> phone.readRecord("first") == 2);
        // FIRE resumes the round; the falling roundTimer proves the round really runs.
        phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt(game, "playState"));
        int timer = Phone.getInt(phone.field(), "roundTimer");
        phone.waitFor("the round timer", () -> Phone.getInt(phone.field(), "roundTimer") < timer);
        assertEquals(1, Phone.getInt(game, "playState"));
    }

    @Test
    public void aFailedSecondUnlockStartsTheStoryAgainAtTheFighterSelect() throws Exception {
        // Marks the first unlock paid so this fight can go on to the second.
        phone.writeRecord("first", 2);
        phone.fight(0, 0);
        phone.endRound(true);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForPlayState(1);
        phone.endRound(true);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.getInt(game, "playState"));
        assertEquals(2, selectedLevel());
        // The failed send restarts the story: transition state 0 and every fighterUsed flag
        // cleared.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForPlayState(3);
        assertEquals(0, Phone.getInt(Phone.get(game, "transition"), "state"));
        boolean[] used = (boolean[]) Phone.get(phone.field(), "fighterUsed");
        for (int i = 0; i < used.length; i++) assertFalse(used[i]);
        assertEquals(0, phone.readRecord("second"));
    }

    @Test
    public void aSpecialOnAShortMeterOpensTheThirdUnlockAndAFailedSendGoesBackToTheFight() throws Exception {
        phone.fight(2, 0);
        // '7' with a short meter opens the third unlock, level 3.
        phone.press('7');
        assertEquals(4, Phone.getInt(game, "playState"));
        assertEquals(3, selectedLevel());
        phone.press(Phone.LEFT_SOFT);
        phone.waitForPlayState(1);
        assertFalse(((Boolean) phone.getStatic("unnamed.GameCanvas", "thirdDone")).booleanValue());
        // After the failed send the fight resumes, with the meter at 0.
        assertEquals(0, Phone.getInt(phone.player(), "meter"));
    }

    @Test
    public void aPaidThirdUnlockKeepsTheMeterFull() throws Exception {
        phone.writeRecord("third", 1);
        phone.fight(2, 0);
        // The meter must reach 46 before '9' is pressed; the special is then queued and no dialog
        // opens.
        phone.waitFor("a full meter", () -> Phone.getInt(phone.player(), "meter") == 46);
        phone.press('9');
        assertTrue(Phone.is(phone.player(), "queued"));
        assertEquals(1, Phone.getInt(game, "playState"));
    }
}
