import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * Plays the game as a person does: starts GameMidlet in MicroEmulator headless (record stores in
 * memory), presses keys on the screen that is shown, and reads back what the game holds.
 */
final class Player {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = 42, POUND = 35, ZERO = 48;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game once per JVM and waits for the main menu. */
    static synchronized void start() throws Exception {
        if (GameMidlet.app == null) {
            Thread emulator = new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"}));
            emulator.setDaemon(true);
            emulator.start();
        }
        // GameCanvas is first touched by the MIDlet, inside the emulator's context.
        long end = System.currentTimeMillis() + 20000;
        while (GameMidlet.app == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        waitState(1);
    }

    /** Presses and releases a key on the shown screen, on the display's event thread. */
    static void press(int key) throws Exception {
        final Displayable shown = Display.getDisplay(GameMidlet.app).getCurrent();
        if (shown instanceof MenuScreen) {
            onEventThread(() -> ((MenuScreen) shown).keyPressed(key));
        } else {
            // A frame must take the key before its release clears it: a screen clears pendingKey,
            // the map and the battle clear firstKeyPress (a key held 500 ms would repeat).
            onEventThread(() -> GameCanvas.instance.keyPressed(key));
            long end = System.currentTimeMillis() + 400;
            boolean repeats = state() == 0 || state() == 6;
            while (num("pendingKey") != 0 && (!repeats || (Boolean) get("firstKeyPress")) && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            onEventThread(() -> GameCanvas.instance.keyReleased(key));
        }
        Thread.sleep(60);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    private static void onEventThread(Runnable job) throws Exception {
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameMidlet.app).callSerially(() -> {
            job.run();
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }

    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static int state() throws Exception {
        return num("screenState");
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    static void waitState(int state) throws Exception {
        waitFor("state " + state, () -> state() == state);
        Thread.sleep(100);
    }

    static byte[] record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(1);
        } finally {
            records.closeRecordStore();
        }
    }

    /** Main menu: New game, takes the empty name and waits for the hero's turn on the map. */
    static void newGameToMap() throws Exception {
        press(FIRE);
        waitState(12);
        Thread.sleep(500);
        press(SOFT_LEFT);
        waitState(0);
        waitFor("the hero's turn", () -> num("currentLevel") == 0);
    }
}
