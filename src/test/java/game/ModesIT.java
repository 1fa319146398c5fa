/*
 * Plays whole matches in each mode on a shared phone, ending rounds either by knockout or through
 * Phone.endRound, which sets health and the round timer. It checks the round count, the win
 * totals, the order of story opponents and which ending is reached.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Story, versus and practice, from the fighter select to the ending. */
public class ModesIT {
    private static Phone phone;
    private static Object game, transition;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
        game = phone.game;
        transition = Phone.get(game, "transition");
        phone.writeRecord("first", 2); // the first unlock is paid (tests only)
    }

    private int wins(String side) throws Exception {
        return Phone.getInt(phone.field(), side + "Wins");
    }

    /** Left soft on the round result: the next round's intro hands over the fight. */
    private void nextRound() throws Exception {
        // With neither side at two wins, the left soft key starts the intro, state 2, which hands
        // the fight back as playState 1.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.getInt(transition, "state"));
        phone.waitForPlayState(1);
    }

    /** Left soft on the last round result: the ending, and left soft there leads to the title menu. */
    private void ending(boolean victory) throws Exception {
        phone.press(Phone.LEFT_SOFT);
        assertEquals(5, phone.state());
        assertEquals(victory, Phone.is(game, "victory"));
        // Waits for phase 1 before the left soft key that returns to the title.
        phone.waitFor("the wipe", () -> Phone.getInt(game, "phase") == 1);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(3, phone.state());
        assertTrue(Phone.is(Phone.get(game, "menu"), "visible"));
    }

    @Test
    public void practiceKnockOutsGiveRoundResultsAndTwoWinsTheEnding() throws Exception {
        phone.toTitle();
        phone.fight(2, 0);
        for (int round = 1; round <= 2; round++) {
            final Object opponent = phone.opponent();
            // Set in one event, so no tick sees only one of them changed.
            phone.onEventThread(() -> {
                Phone.set(opponent, "health", Byte.valueOf((byte) 2));
                Phone.set(opponent, "defense", Byte.valueOf((byte) 3)); // practice gave it 15
                return true;
            });
            phone.closeIn(2);
            // Up to 20 attacks, 300 ms apart, stopping once playState leaves 1 at the knockout.
            for (int i = 0; i < 20 && Phone.getInt(game, "playState") == 1; i++) {
                phone.press('5');
                Thread.sleep(300);
            }
            phone.waitFor("round result", () -> Phone.getInt(transition, "state") == 3);
            assertEquals(round, wins("player"));
            if (round == 1) nextRound();
        }
        ending(true);
    }

    @Test
    public void versusIsBestOfThreeAndEndsWonOrLost() throws Exception {
        phone.toTitle();
        // Versus is row 1 with fighter 0; a 1 : 1 score needs a third round, while 0 : 2 ends
        // after two.
        phone.fight(1, 0);
        phone.endRound(true);
        nextRound();
        phone.endRound(false);
        nextRound(); // 1 : 1 goes on to a third round
        assertEquals(3, Phone.getInt(phone.field(), "roundCount"));
        phone.endRound(true);
        ending(true);

        phone.fight(1, 0);
        phone.endRound(false);
        nextRound();
        phone.endRound(false);
        ending(false);
    }

    @Test
    public void storyFightsEveryOtherFighterInTurnToTheWinningEnding() throws Exception {
        // The second unlock is written before the story and cleared at its end.
        phone.writeRecord("second", 1);
        phone.toTitle();
        phone.fight(0, 2);
        // The player takes fighter 2, so the story meets the other five in index order, each in
        // the arena of the same number.
        int[] opponents = {0, 1, 3, 4, 5};
        for (int i = 0; i < opponents.length; i++) {
            assertEquals(opponents[i], Phone.getInt(phone.field(), "opponentMoveId"));
            assertEquals("the opponent's arena", opponents[i], Phone.getInt(game, "mode"));
            phone.endRound(true);
            nextRound();
            phone.endRound(true);
            if (i < opponents.length - 1) {
                // Between fights the left soft key loads the next opponent, and the win totals
                // start again from 0.
                phone.press(Phone.LEFT_SOFT);
                phone.waitForPlayState(1);
                assertEquals(0, wins("player"));
            }
        }
        ending(true);
        phone.writeRecord("second", 0);
    }

    @Test
    public void losingAStoryMatchEndsTheStory() throws Exception {
        phone.toTitle();
        phone.fight(0, 0);
        phone.endRound(false);
        nextRound();
        phone.endRound(false);
        ending(false);
    }

    @Test
    public void rightSoftOnTheFighterSelectGoesBackToTheTitle() throws Exception {
        phone.toTitle();
        // FIRE on row 0 opens the fighter select, transition state 0, and the right soft key there
        // returns to the title.
        phone.press(Phone.FIRE);
        assertEquals(0, Phone.getInt(transition, "state"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
    }
}
