package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator in this JVM on the packaged MIDlet and drives the running game. The game's
 * classes belong to the emulator's MIDlet class loader, so they are reached by reflection, and
 * everything that touches them runs on the emulator's event thread, as the game's own ticks do.
 */
public final class Phone {
    /**
     * Negative codes are the device's non-digit keys. Digit keys are pressed as their characters,
     * e.g. press('5').
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public final MIDlet midlet;
    /** The running GameCanvas. */
    public final Object game;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.game = get(midlet, "gameWorld");
    }

    /** Starts the MIDlet and waits for the splash, which loading leads to. */
    public static Phone boot() throws Exception {
        // Record stores live in memory, so each boot starts with no unlock records. The screen is
        // 176 by 208.
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "176", "208",
                "--appclasspath", "target/game.jar", "--propertiesjad", "target/game.jad", "game.DXMIDlet"});
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // State 2 is the splash.
        phone.waitForState(2);
        return phone;
    }

    /** Starts the MIDlet and waits for the title menu (a key ends the splash). */
    public static Phone start() throws Exception {
        Phone phone = boot();
        phone.press(FIRE);
        phone.waitForState(3);
        return phone;
    }

    /** Back to the title menu, from a fight or an ending. */
    public void toTitle() throws Exception {
        onEventThread(new Check() {
            public boolean ok() throws Exception {
                // Only from a fight (4) or an ending (5) does enterState(2) lead back to the
                // title. Row 0 makes fight(row) count from the top.
                if (state() == 4 || state() == 5) call(game, "enterState", new Object[] {Integer.valueOf(2)});
                set(get(game, "menu"), "cursorPos", Integer.valueOf(0));
                return true;
            }
        });
        waitForState(3);
    }

    /** From the title menu: choose row, then fighter (0..5), and wait until the fight takes over. */
    public void fight(int row, int fighter) throws Exception {
        for (int i = 0; i < row; i++) press(DOWN);
        press(FIRE);
        for (int i = 0; i < fighter; i++) press(RIGHT);
        press(FIRE);
        waitForPlayState(1);
    }

    public void waitForPlayState(final int state) throws Exception {
        waitFor("playState " + state, new Check() { public boolean ok() throws Exception { return getInt(game, "playState") == state; } });
    }

    /** Writes an unlock record through the game's own MessageSender. */
    public void writeRecord(String name, int value) throws Exception {
        callStatic("unnamed.MessageSender", "writeRecord", new Object[] {name, Integer.valueOf(value)});
    }

    public int readRecord(String name) throws Exception {
        return ((Integer) callStatic("unnamed.MessageSender", "readRecord", new Object[] {name})).intValue();
    }

    public Object field() throws Exception {
        return get(game, "playField");
    }

    public Object player() throws Exception {
        return get(field(), "player");
    }

    public Object opponent() throws Exception {
        return get(field(), "opponent");
    }

    /** Puts the opponent gap pixels right of the player. */
    public void closeIn(final int gap) throws Exception {
        onEventThread(() -> {
            // The opponent is placed gap pixels past the player's right edge.
            Object player = player();
            set(opponent(), "x", Integer.valueOf(getInt(player, "x") + getInt(get(player, "sprite"), "width") + gap));
            return true;
        });
    }

    /** Ends the round on the round timer, the player ahead or behind on HP, and waits for its result. */
    public void endRound(final boolean won) throws Exception {
        // The chosen side drops to 10 HP with 1 left on the timer, so the round ends on time with
        // the player ahead or behind. This assumes the other side holds more than 10 HP.
        onEventThread(() -> {
            set(won ? opponent() : player(), "health", Byte.valueOf((byte) 10));
            set(field(), "roundTimer", Byte.valueOf((byte) 1));
            return true;
        });
        final Object transition = get(game, "transition");
        // Both playState 3 and transition state 3 mark the round result.
        waitFor("round result", () -> getInt(game, "playState") == 3 && getInt(transition, "state") == 3);
    }

    public void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Check() { public boolean ok() throws Exception { return state() == state; } });
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** How long any wait may take: long, so that only a game that never gets there reaches it. */
    private static final long DEADLINE = 60000;

    /**
     * Waits until check holds. It is asked on the event thread, and asked again after each event
     * there, the game's ticks among them: no state that lasts from one tick to the next is missed.
     */
    public void waitFor(String what, Check check) throws Exception {
        serially(check, what);
    }

    /** Runs check on the emulator's event thread and returns its answer. */
    public boolean onEventThread(Check check) throws Exception {
        return serially(check, null);
    }

    /** Asks check on the event thread: once, or with what named, until it holds. */
    private boolean serially(final Check check, final String what) throws Exception {
        final Display display = Display.getDisplay(midlet);
        // The slot holds the check's Boolean, the Throwable it threw, or FALSE after a timeout.
        final Object[] result = new Object[1];
        display.callSerially(new Runnable() {
            public void run() {
                Object answer;
                try {
                    answer = Boolean.valueOf(check.ok());
                } catch (Throwable e) {
                    answer = e;
                }
                synchronized (result) {
                    // A check queued again after the waiter gave up stops here instead of queueing
                    // forever.
                    if (result[0] != null) return; // the wait is over
                    if (what != null && Boolean.FALSE.equals(answer)) {
                        display.callSerially(this); // behind the events queued meanwhile
                        return;
                    }
                    result[0] = answer;
                    result.notifyAll();
                }
            }
        });
        synchronized (result) {
            // wait(100) wakes at least every 100 ms to test the deadline.
            long end = System.currentTimeMillis() + DEADLINE;
            while (result[0] == null && System.currentTimeMillis() < end) result.wait(100);
            if (result[0] == null) {
                // Filling the slot stops a re-queued check from posting itself again.
                result[0] = Boolean.FALSE;
                throw new AssertionError(what != null ? "timed out waiting for " + what : "event thread did not answer");
            }
        }
        // Exceptions are rethrown as they are. Errors, such as a failed assertion inside a check,
        // are wrapped.
        if (result[0] instanceof Exception) throw (Exception) result[0];
        if (result[0] instanceof Throwable) throw new RuntimeException((Throwable) result[0]);
        return ((Boolean) result[0]).booleanValue();
    }

    /** Holds keyCode down until check holds. */
    public void hold(int keyCode, String what, Check check) throws Exception {
        keyDown(keyCode);
        try {
            waitFor(what, check);
        } finally {
            // The key is released even when the wait times out, so later tests never start with it
            // held.
            keyUp(keyCode);
        }
    }

    /** Waits until the MIDlet has left the emulator. */
    public void waitForExit() throws Exception {
        long end = System.currentTimeMillis() + DEADLINE;
        // getCurrentMIDlet stops returning this MIDlet once the emulator has destroyed it.
        while (MIDletBridge.getCurrentMIDlet() == midlet) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not leave");
            Thread.sleep(20);
        }
    }

    /** A key press and release, as the phone delivers them; screens that poll keys see it held. */
    public void press(int keyCode) throws Exception {
        keyDown(keyCode);
        Thread.sleep(120);
        keyUp(keyCode);
        // The gap after the release keeps the next press a separate event.
        Thread.sleep(60);
    }

    public void keyDown(final int keyCode) throws Exception {
        final DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        onEventThread(new Check() { public boolean ok() { access.keyPressed(keyCode); return true; } });
    }

    public void keyUp(final int keyCode) throws Exception {
        final DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        onEventThread(new Check() { public boolean ok() { access.keyReleased(keyCode); return true; } });
    }

    public int state() throws Exception {
        return ((Integer) getStatic("unnamed.MainCanvas", "state")).intValue();
    }

    /** The game's class of that name, as the MIDlet class loader holds it. */
    public Class type(String name) throws Exception {
        // The MIDlet's class loader must be used; the test's own loader would give a different
        // class of the same name.
        return Class.forName(name, true, game.getClass().getClassLoader());
    }

    public Object getStatic(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    public void setStatic(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    public Object callStatic(String type, String name, Object[] args) throws Exception {
        return method(type(type), name, args.length).invoke(null, args);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static int getInt(Object target, String name) throws Exception {
        // Number covers byte and int fields alike, e.g. health is a Byte.
        return ((Number) get(target, name)).intValue();
    }

    public static boolean is(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public static Object call(Object target, String name, Object[] args) throws Exception {
        return method(target.getClass(), name, args.length).invoke(target, args);
    }

    private static Field field(Class type, String name) throws Exception {
        // Superclasses are searched too, so inherited fields such as ScrollList's visible are
        // found.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Method method(Class type, String name, int argCount) throws Exception {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // Methods match by name and argument count only. The first match wins, so
                // overloads of equal count are not told apart.
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == argCount) {
                    methods[i].setAccessible(true);
                    return methods[i];
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
