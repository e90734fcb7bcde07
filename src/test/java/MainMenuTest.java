/*
 * Drives the main menu and the map's system menu through one game in a single emulator. The steps
 * cover help and the page after it, settings written to record "S", a hero named by key presses,
 * save and load through record "G", leaving to the main menu and resuming or continuing, the first
 * hint, an interruption, and exit. Each step relies on the screen, mana and records the one before
 * left, and step1 starts the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, one game played through them in name order; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /** Record "G" as saveGame writes it: name, gold, mana. */
    private static Object[] saved() throws Exception {
        // The two leading bytes of the record are skipped before the name.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Player.record("G")));
        in.readByte();
        in.readByte();
        return new Object[] {in.readUTF(), (int) in.readShort(), (int) in.readShort()};
    }

    /** Presses the key until the condition holds (a slow frame may miss a direction key). */
    private static void pressUntil(int key, Player.Condition condition) throws Exception {
        // Presses at most 12 times and none once the condition holds. It never fails by itself, so
        // callers assert afterwards.
        for (int i = 0; i < 12 && !condition.holds(); i++) {
            Player.press(key);
        }
    }

    private static void row(String cursor, int row) throws Exception {
        // The direction is chosen once, from where the cursor is before the first press, while the
        // condition rereads the field after each press.
        pressUntil(Player.num(cursor) < row ? Player.DOWN : Player.UP, () -> Player.num(cursor) == row);
        assertEquals(row, Player.num(cursor));
    }

    private static void heroTurn() throws Exception {
        Player.waitFor("the hero's turn", () -> Player.state() == 0 && Player.num("currentLevel") == 0);
    }

    /** Soft right on the map opens the system menu; fire runs the row. */
    private static void systemMenu(int row) throws Exception {
        heroTurn();
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(20);
        row("cursorBlink", row);
        Player.press(Player.FIRE);
    }

    /** '*' ends the turn; mana grows by 1 when it comes back. */
    private static void endTurn(int mana) throws Exception {
        heroTurn();
        Player.press(Player.STAR);
        // The caller passes the mana expected after the turn, since the wait compares bonus with
        // that value.
        Player.waitFor("mana " + mana, () -> Player.num("bonus") == mana && Player.num("currentLevel") == 0);
    }

    @Test
    public void step1HelpAndAboutWithNoSaveOfferingNoContinue() throws Exception {
        Player.start();
        // Looking for Continue above New game: there is none, the cursor stays on New game.
        Player.press(Player.UP);
        // The absolute row is cursorBlink plus menuIndex. With no save menuIndex is 2, so a sum of
        // 2 means the cursor did not leave New game.
        assertEquals(2, Player.num("cursorBlink") + Player.num("menuIndex"));
        row("cursorBlink", 2);
        Player.press(Player.FIRE);
        Player.waitState(9);
        // Help turns a page (12 lines) at a time.
        pressUntil(Player.DOWN, () -> Player.num("textScroll") != 0);
        assertEquals(12, Player.num("textScroll"));
        pressUntil(Player.UP, () -> Player.num("textScroll") != 12);
        assertEquals(0, Player.num("textScroll"));
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(1);
        row("cursorBlink", 3);
        Player.press(Player.FIRE);
        Player.waitState(8);
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(1);
    }

    @Test
    public void step2SettingsAreSavedAndSilenceTheSound() throws Exception {
        row("cursorBlink", 1);
        Player.press(Player.FIRE);
        Player.waitState(10);
        // The cursor starts on the sound row's cell, the one fire changes.
        assertEquals(GameCanvas.getEntryY2((byte[]) Player.get("keyList"), 0), Player.num("cursorRow"));
        // One fire on the sound cell turns the sound off at once.
        Player.press(Player.FIRE);
        assertFalse(SoundPlayer.isSoundEnabled());
        // Difficulty down from normal to easy; the battle grid off.
        row("menuSelection", 4);
        // Soft left on row 4 lowers the difficulty one step, and fire on row 8 turns the grid off.
        Player.press(Player.SOFT_LEFT);
        row("menuSelection", 8);
        Player.press(Player.FIRE);
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(1);
        // Vibration and speed are not touched here, so their expected 0 and 1 are what the store
        // already held.
        assertEquals("sound, vibration, difficulty, speed, grid", "[0, 0, 0, 1, 0]",
                Arrays.toString(Arrays.copyOf(Player.record("S"), 5)));
    }

    @Test
    public void step3NewGameNamesTheHeroOnEasyGold() throws Exception {
        row("cursorBlink", 0);
        Player.press(Player.FIRE);
        Player.waitFor("the name entry", () -> Display.getDisplay(GameMidlet.app).getCurrent() instanceof MenuScreen);
        // Record "G" already holds 1000 gold when the name entry shows.
        assertEquals(1000, saved()[1]);
        // A, B, then I deleted again.
        Player.press(Player.FIRE);
        Player.press(Player.RIGHT);
        Player.press(Player.FIRE);
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        Player.press(Player.SOFT_RIGHT);
        Player.press(Player.SOFT_LEFT);
        Player.waitState(0);
        assertEquals("AB", Player.get("playerLabel"));
        assertEquals(1000, Player.num("maxHealth"));
        assertEquals("AB", saved()[0]);
    }

    @Test
    public void step4SaveThenLoad() throws Exception {
        // Mana starts at 0, so one end of turn gives 1. Row 0 saves, message 314 confirms it, and
        // the record holds mana 1. After mana reaches 2, row 1 loads and it drops back to 1.
        endTurn(1);
        systemMenu(0);
        Player.waitState(7);
        // Message 314: its wrapped lines start where text 314 does.
        assertEquals(GameCanvas.textOffsets[314], GameCanvas.labelWidths[0]);
        assertEquals(1, saved()[2]);
        Player.press(Player.FIRE);
        endTurn(2);
        systemMenu(1);
        Player.waitFor("the saved mana", () -> Player.state() == 0 && Player.num("bonus") == 1);
    }

    @Test
    public void step5MainMenuThenResume() throws Exception {
        endTurn(2);
        systemMenu(2);
        Player.waitState(1);
        // Reached from a game, the main menu has 7 rows and starts at absolute row 0. Fire there
        // returns to the running game, so mana stays 2 rather than the saved 1.
        assertEquals(7, Player.num("menuRows"));
        assertEquals(0, Player.num("cursorBlink") + Player.num("menuIndex"));
        Player.press(Player.FIRE);
        Player.waitState(0);
        assertEquals(2, Player.num("bonus"));
    }

    @Test
    public void step6Continue() throws Exception {
        systemMenu(2);
        Player.waitState(1);
        // Row 1 loads the save, so mana 2 from step5 falls to the saved 1.
        row("cursorBlink", 1);
        Player.press(Player.FIRE);
        Player.waitFor("the saved mana", () -> Player.state() == 0 && Player.num("bonus") == 1);
        assertEquals("AB", Player.get("playerLabel"));
    }

    @Test
    public void step7HintTakesTheKeysAndIsKeptInSettings() throws Exception {
        heroTurn();
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(20);
        // Soft right on the system menu returns to the map, where the first hint is open with
        // openState 3.
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(0);
        SaveData hint = (SaveData) Player.get("navigator");
        assertEquals(3, hint.openState);
        Player.press(Player.STAR);
        // With the hint open, star does not end the turn, so mana stays 1; fire closes the hint.
        Player.press(Player.FIRE);
        assertEquals(0, hint.openState);
        assertEquals(1, Player.num("bonus"));
        byte[] s = Player.record("S");
        assertEquals(4, s[s.length - 1]);
    }

    @Test
    public void step8InterruptionClosesTheMenuAndRereadsSettings() throws Exception {
        Player.press(Player.SOFT_LEFT);
        Player.waitState(15);
        // soundEnabled is forced on. Hiding and showing the canvas on the event thread must close
        // the state 15 menu and reread the settings, which step2 left with the sound off.
        SoundPlayer.soundEnabled = true;
        Display.getDisplay(GameMidlet.app).callSerially(() -> {
            GameCanvas.instance.hideNotify();
            GameCanvas.instance.showNotify();
        });
        Player.waitState(0);
        assertFalse(SoundPlayer.isSoundEnabled());
    }

    @Test
    public void step9ExitStopsTheWorkers() throws Exception {
        systemMenu(2);
        Player.waitState(1);
        // With 7 rows and menuIndex 0, row 6 is the last one, and it must set GameMidlet.quit.
        row("cursorBlink", 6);
        // No key release: the MIDlet is gone after the press.
        Display.getDisplay(GameMidlet.app).callSerially(() -> GameCanvas.instance.keyPressed(Player.FIRE));
        Player.waitFor("the exit", () -> GameMidlet.quit);
        // Holds only when no live thread's stack has GameCanvas.run in it.
        Player.waitFor("the workers to stop", () -> Thread.getAllStackTraces().values().stream().noneMatch(
                trace -> Arrays.stream(trace).anyMatch(
                        f -> f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run"))));
    }
}
