package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fighting, in practice mode (fighter 0 against fighter 1) unless a test says otherwise. */
public class FightIT {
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
        return Phone.getInt(fighter, "timer");
    }

    @Test
    public void practiceHasNoRoundTimerAndAPassiveOpponent() throws Exception {
        practice();
        assertEquals(15, Phone.getInt(opponent, "defense"));
        int x = Phone.getInt(opponent, "x");
        Thread.sleep(2500);
        assertEquals(60, Phone.getInt(phone.field(), "roundTimer"));
        assertEquals(x, Phone.getInt(opponent, "x"));
        assertFalse(Phone.is(opponent, "dying"));
        assertEquals(1, Phone.getInt(phone.game, "unusedSlot"));
    }

    @Test
    public void walkingAndAttackingHitForAttackLessDefenseThenStunAndRecover() throws Exception {
        practice();
        int x = Phone.getInt(player, "x");
        phone.keyDown(Phone.RIGHT);
        Thread.sleep(400);
        phone.keyUp(Phone.RIGHT);
        assertTrue(Phone.getInt(player, "x") > x);

        Phone.set(opponent, "defense", Byte.valueOf((byte) 3));
        phone.closeIn(2);
        phone.press('5');
        phone.waitFor("a hit", () -> hp(opponent) < 69, 3000);
        int damage = Phone.getInt(player, "attack") - 3;
        assertEquals(0, (69 - hp(opponent)) % damage);
        assertEquals(5 * (69 - hp(opponent)) / damage, Phone.getInt(player, "fallen"));
        phone.waitFor("hit stun", () -> Phone.is(opponent, "knocked"), 1000);
        phone.waitFor("recovery", () -> !Phone.is(opponent, "knocked") && Phone.is(opponent, "ghost"), 3000);
        phone.waitFor("combo end", () -> !Phone.is(player, "dying"), 3000);
        assertEquals(1, Phone.getInt(phone.game, "phase"));
    }

    @Test
    public void holdingAwayBlocksAndABlockedHitOnlyChips() throws Exception {
        practice();
        Phone.set(opponent, "defense", Byte.valueOf((byte) 3));
        Phone.set(opponent, "shielded", Boolean.TRUE);
        phone.closeIn(2);
        phone.press('5');
        phone.waitFor("a block", () -> Phone.is(opponent, "blocking"), 3000);
        Thread.sleep(1000);
        assertTrue(hp(opponent) >= 69 - 3 && hp(opponent) < 69);
    }

    @Test
    public void aJumpAttackRisesFallsAndHitsOnce() throws Exception {
        practice();
        Phone.set(opponent, "defense", Byte.valueOf((byte) 3));
        phone.closeIn(0);
        int ground = Phone.getInt(player, "y");
        phone.press('2');
        phone.waitFor("rising", () -> Phone.getInt(player, "y") < ground - 30, 2000);
        phone.waitFor("landing", () -> !Phone.is(player, "stunned"), 3000);
        assertEquals(ground, Phone.getInt(player, "y"));
        assertTrue(Phone.is(player, "hitLanded"));
        assertEquals(69 - (Phone.getInt(player, "attack") - 3), hp(opponent));
    }

    @Test
    public void aSpecialCostsItsMeterAndGivesControlBackWhenDone() throws Exception {
        practice();
        Phone.set(player, "fallen", Byte.valueOf((byte) 30));
        phone.press('7');
        assertTrue(Phone.is(player, "queued"));
        assertEquals(5, Phone.getInt(player, "fallen"));
        assertEquals(2, Phone.getInt(phone.game, "phase"));
        phone.waitFor("special end", () -> !Phone.is(player, "queued") && !Phone.is(player, "dying"), 5000);
        assertEquals(1, Phone.getInt(phone.game, "phase"));
    }

    @Test
    public void inGameMenuResumesSwitchesTheMusicAndGoesBackToTheTitle() throws Exception {
        practice();
        Object menu = Phone.get(phone.game, "titleView");
        Player music = (Player) Phone.get(phone.game, "playMusic");
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.getInt(phone.game, "unusedSlot"));
        phone.press(Phone.FIRE); // resume
        assertEquals(1, Phone.getInt(phone.game, "unusedSlot"));

        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // music: on -> the cursor is on "off"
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
        phone.onEventThread(() -> { Phone.call(phone.game, "hideNotify", new Object[0]); return true; });
        phone.onEventThread(() -> { Phone.call(phone.game, "showNotify", new Object[0]); return true; });
        assertEquals(0, Phone.getInt(phone.game, "unusedSlot"));
        int y = Phone.getInt(player, "y");
        Thread.sleep(600);
        assertEquals("the jump stands still", y, Phone.getInt(player, "y"));
        phone.press('5');
        assertEquals(1, Phone.getInt(phone.game, "unusedSlot"));
        phone.waitFor("the jump goes on", () -> Phone.getInt(player, "y") != y, 2000);
    }

    @Test
    public void theOpponentKeepsActingAndTheRoundTimerRuns() throws Exception {
        phone.writeRecord("first", 2);
        Phone.set(phone.game, "pageIndex", Integer.valueOf(2));
        phone.toTitle();
        phone.fight(1, 0);
        player = phone.player();
        opponent = phone.opponent();
        int actions = 0;
        boolean idle = true;
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            boolean ghost = Phone.is(opponent, "ghost");
            if (idle && !ghost) actions++;
            idle = ghost;
            Thread.sleep(10);
        }
        assertTrue("opponent actions: " + actions, actions >= 2);
        assertTrue(Phone.getInt(phone.field(), "roundTimer") <= 54);
    }
}
