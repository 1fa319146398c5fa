/*
 * Plays fights on the emulated phone through Phone, setting fighter fields by reflection to force
 * cases such as a defense of 3, a given meter or a grounded opponent. It then presses keys and
 * waits on the event thread for the states each move passes through. Each test first returns to
 * the title menu, so none depends on the one before it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fighting, in practice mode (fighter 0 against fighter 1) unless a test says otherwise. */
public class FightIT {
    /**
     * Started once for the class; the MIDlet keeps running from test to test.
     */
    private static Phone phone;
    private Object player, opponent;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
    }

    private void practice() throws Exception {
        phone.toTitle();
        phone.fight(2, 0);
        player = phone.player();
        opponent = phone.opponent();
    }

    private int hp(Object fighter) throws Exception {
        return Phone.getInt(fighter, "health");
    }

    @Test
    public void practiceHasNoRoundTimerAndAPassiveOpponent() throws Exception {
        practice();
        assertEquals(15, Phone.getInt(opponent, "defense"));
        int x = Phone.getInt(opponent, "x");
        // Long enough for a running round timer to tick or an active opponent to move.
        Thread.sleep(2500);
        assertEquals(60, Phone.getInt(phone.field(), "roundTimer"));
        assertEquals(x, Phone.getInt(opponent, "x"));
        assertFalse(Phone.is(opponent, "busy"));
        assertEquals(1, Phone.getInt(phone.game, "playState"));
    }

    @Test
    public void walkingAndAttackingHitForAttackLessDefenseThenStunAndRecover() throws Exception {
        practice();
        int x = Phone.getInt(player, "x");
        // The key is held until x grows and is released even when the wait times out.
        phone.hold(Phone.RIGHT, "walking right", () -> Phone.getInt(player, "x") > x);

        // Defense 3 makes each hit cost attack minus 3, and closeIn(2) puts the opponent 2 pixels
        // past the player's sprite so the '5' attack can connect.
        Phone.set(opponent, "defense", Byte.valueOf((byte) 3));
        phone.closeIn(2);
        phone.press('5');
        phone.waitFor("a hit", () -> hp(opponent) < 69);
        int damage = Phone.getInt(player, "attack") - 3;
        // Every hit takes the same damage and adds 5 to the meter: with attack 10 the damage is 7,
        // two hits leave 55, 14 % 7 is 0 and the meter reads 5 * 14 / 7 = 10.
        assertEquals(0, (69 - hp(opponent)) % damage);
        assertEquals(5 * (69 - hp(opponent)) / damage, Phone.getInt(player, "meter"));
        phone.waitFor("hit stun", () -> Phone.is(opponent, "knocked"));
        phone.waitFor("recovery", () -> !Phone.is(opponent, "knocked") && Phone.is(opponent, "ghost"));
        phone.waitFor("combo end", () -> !Phone.is(player, "busy"));
        assertEquals(1, Phone.getInt(phone.game, "phase"));
    }

    @Test
    public void holdingAwayBlocksAndABlockedHitOnlyChips() throws Exception {
        practice();
        Phone.set(opponent, "defense", Byte.valueOf((byte) 3));
        // Shielded makes the attack meet a block; the blocked combo must still take between 1 and
        // 3 health, leaving 66 to 68.
        Phone.set(opponent, "shielded", Boolean.TRUE);
        phone.closeIn(2);
        phone.press('5');
        phone.waitFor("a block", () -> Phone.is(opponent, "blocking"));
        phone.waitFor("combo end", () -> !Phone.is(player, "busy"));
        assertTrue(hp(opponent) >= 69 - 3 && hp(opponent) < 69);
    }

    @Test
    public void aJumpAttackRisesFallsAndHitsOnce() throws Exception {
        practice();
        Phone.set(opponent, "defense", Byte.valueOf((byte) 3));
        phone.closeIn(0);
        int ground = Phone.getInt(player, "y");
        phone.press('2');
        // Rising means y falls more than 30 below the ground value; landing is when the stun
        // clears, and then y must be back on the ground with exactly one hit taken.
        phone.waitFor("rising", () -> Phone.getInt(player, "y") < ground - 30);
        phone.waitFor("landing", () -> !Phone.is(player, "stunned"));
        assertEquals(ground, Phone.getInt(player, "y"));
        assertTrue(Phone.is(player, "hitLanded"));
        assertEquals(69 - (Phone.getInt(player, "attack") - 3), hp(opponent));
    }

    @Test
    public void aSpecialCostsItsMeterAndGivesControlBackWhenDone() throws Exception {
        practice();
        // From 30 the '7' special takes 25 at once, queues the move and holds phase at 2 until it
        // is done.
        Phone.set(player, "meter", Byte.valueOf((byte) 30));
        phone.press('7');
        assertTrue(Phone.is(player, "queued"));
        assertEquals(5, Phone.getInt(player, "meter"));
        assertEquals(2, Phone.getInt(phone.game, "phase"));
        phone.waitFor("special end", () -> !Phone.is(player, "queued") && !Phone.is(player, "busy"));
        assertEquals(1, Phone.getInt(phone.game, "phase"));
    }

    @Test
    public void fighterTwosThirdSpecialEndsWithoutDamageOnAKnockedDownOpponent() throws Exception {
        phone.toTitle();
        phone.fight(2, 2);
        player = phone.player();
        opponent = phone.opponent();
        phone.closeIn(0);
        // Both fields change in one event, so no tick runs between them before the special starts.
        phone.onEventThread(() -> {
            Phone.set(opponent, "grounded", Boolean.TRUE);
            Phone.set(player, "meter", Byte.valueOf((byte) 46));
            return true;
        });
        phone.press('9');
        phone.waitFor("special end", () -> !Phone.is(player, "queued") && !Phone.is(player, "busy"));
        // The whole meter of 46 is spent, and the grounded opponent keeps its 69 health.
        assertEquals(0, Phone.getInt(player, "meter"));
        assertEquals(69, hp(opponent));
    }

    @Test
    public void inGameMenuResumesSwitchesTheMusicAndGoesBackToTheTitle() throws Exception {
        practice();
        // The menu keeps its cursor between openings: after resuming on row 0, one DOWN reaches
        // the music row and a later DOWN the title row.
        Object menu = Phone.get(phone.game, "gameMenu");
        Player music = (Player) Phone.get(phone.game, "playMusic");
        // The left soft key pauses into playState 2; FIRE on row 0 resumes with playState 1.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.getInt(phone.game, "playState"));
        phone.press(Phone.FIRE); // resume
        assertEquals(1, Phone.getInt(phone.game, "playState"));

        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // music: on -> the cursor is on "off"
        // Choosing music hides this menu while the music menu takes the keys; its choice brings
        // this menu back.
        assertFalse(Phone.is(menu, "visible"));
        phone.press(Phone.FIRE);
        assertTrue(Phone.is(menu, "visible"));
        assertFalse(Phone.is(phone.game, "musicOn"));
        assertFalse(music.getState() == Player.STARTED);
        phone.press(Phone.FIRE); // the music menu again, the cursor on "on"
        phone.press(Phone.FIRE);
        assertEquals(Player.STARTED, music.getState());

        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // back to the title menu
        assertEquals(3, phone.state());
        assertTrue(Phone.is(Phone.get(phone.game, "menu"), "visible"));
        assertEquals(Player.STARTED, ((Player) Phone.get(phone.game, "titleMusic")).getState());
    }

    @Test
    public void hidingPausesTheFightUntilAKeyResumesIt() throws Exception {
        practice();
        phone.press('2');
        // The second hide arrives while already paused and must leave playState at 0, which one
        // key press later ends.
        for (int i = 0; i < 2; i++) { // the second time while already paused
            phone.onEventThread(() -> { Phone.call(phone.game, "hideNotify", new Object[0]); return true; });
            phone.onEventThread(() -> { Phone.call(phone.game, "showNotify", new Object[0]); return true; });
        }
        assertEquals(0, Phone.getInt(phone.game, "playState"));
        int y = Phone.getInt(player, "y");
        Thread.sleep(600);
        assertEquals("the jump stands still", y, Phone.getInt(player, "y"));
        phone.press('5');
        assertEquals(1, Phone.getInt(phone.game, "playState"));
        phone.waitFor("the jump goes on", () -> Phone.getInt(player, "y") != y);
    }

    @Test
    public void theOpponentKeepsActingAndTheRoundTimerRuns() throws Exception {
        // The "first" record and difficulty 2 are set before versus, row 1, which has an active
        // opponent and a running timer.
        phone.writeRecord("first", 2);
        Phone.set(phone.game, "difficulty", Integer.valueOf(2));
        phone.toTitle();
        phone.fight(1, 0);
        opponent = phone.opponent();
        int timer = Phone.getInt(phone.field(), "roundTimer");
        phone.closeIn(10);
        // an action starts when the opponent stops being idle (ghost); the second one needs it idle again
        int[] actions = {0};
        boolean[] idle = {true};
        // Polled after each event, so each change from idle to active is seen; two counted starts
        // prove the opponent went back to idle in between.
        phone.waitFor("a second opponent action", () -> {
            boolean ghost = Phone.is(opponent, "ghost");
            if (idle[0] && !ghost) actions[0]++;
            idle[0] = ghost;
            return actions[0] >= 2;
        });
        phone.waitFor("the round timer", () -> Phone.getInt(phone.field(), "roundTimer") < timer);
    }
}
