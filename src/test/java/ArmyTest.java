/*
 * Drives one new game through the in-game menus with the Player helper and checks the item and
 * army data that the game keeps in entryData. The tests run in name order on the same game, so
 * each one starts on the screen and the data that the one before left. The item tests end back on
 * the map, and the army tests split, merge and dismiss the stacks of group 0 step by step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Items and army from the in-game menu: list, detail sheet, discard, split, merge (one game, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArmyTest {
    /**
     * entryIndex holds two shorts per group: where its (kind, count) byte pairs start in entryData
     * and how many pairs there are, so the slice is twice the count long. A group of two pairs
     * starting at 4 is bytes 4 to 7.
     */
    static byte[] group(int g) throws Exception {
        short[] index = (short[]) Player.get("entryIndex");
        return Arrays.copyOfRange((byte[]) Player.get("entryData"), index[g * 2], index[g * 2] + index[g * 2 + 1] * 2);
    }

    /**
     * Soft left opens the game menu (state 15). Waiting for the state that fire leads to makes
     * sure the next keys reach that screen.
     */
    static void menuRow(int row, int state) throws Exception {
        Player.press(Player.SOFT_LEFT);
        Player.waitState(15);
        Player.press(Player.DOWN, row);
        Player.press(Player.FIRE);
        Player.waitState(state);
    }

    /**
     * The same walk, through the options list that soft left opens (state 19) over a list screen.
     */
    static void option(int row, int state) throws Exception {
        Player.press(Player.SOFT_LEFT);
        Player.waitState(19);
        Player.press(Player.DOWN, row);
        Player.press(Player.FIRE);
        Player.waitState(state);
    }

    @BeforeClass
    public static void newGame() throws Exception {
        Player.start();
        Player.newGameToMap();
    }

    @Test
    public void a1_itemListOpensTheSheetOfTheEntryUnderTheCursor() throws Exception {
        // Menu row 1 is the item list (state 2); right moves to the second entry, and fire opens
        // its sheet.
        menuRow(1, 2);
        Player.press(Player.RIGHT);
        Player.press(Player.FIRE);
        Player.waitState(16);
        // Herb x2: name text 22+12, description text 54+12 wrapped on the sheet.
        assertEquals(2, Player.num("iconY"));
        assertEquals(34, Player.num("statDisplay"));
        assertEquals(66, Player.num("textId2"));
        // The sheet's first wrapped line starts where text 66 starts.
        assertEquals(((short[]) Player.get("textOffsets"))[66], ((short[]) Player.get("labelWidths"))[0]);
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(2);
    }

    /** The confirmation's cursor stands within the answer it picks: 0 yes, 1 no. */
    static void cursorOn(int answer) throws Exception {
        byte[] answers = (byte[]) Player.get("listData2");
        int col = Player.num("cursorCol");
        assertTrue(col >= answers[answer * 4] && col <= answers[answer * 4 + 2]);
    }

    @Test
    public void a2_discardAsksFirstAndNoKeepsTheItem() throws Exception {
        // Options row 2 asks before discarding (state 22), with the cursor first on yes.
        option(2, 22);
        cursorOn(0);
        Player.press(Player.RIGHT);
        cursorOn(1);
        Player.press(Player.FIRE);
        Player.waitState(2);
        // No leaves group 1 as kind 11 x1 and kind 12 x2; the second ask, answered yes, drops the
        // kind 12 pair.
        assertArrayEquals(new byte[] {11, 1, 12, 2}, group(1));
        option(2, 22);
        Player.press(Player.FIRE);
        Player.waitState(2);
        assertArrayEquals(new byte[] {11, 1}, group(1));
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(0);
        // Leaving the menu may open a guide page that takes the next soft key, so it is closed
        // here to leave the map free for the next test.
        if (GameCanvas.navigator.openState != 0) {
            Player.press(Player.SOFT_RIGHT);
        }
    }

    @Test
    public void b1_splitMakesTwoHalves() throws Exception {
        // Menu row 3 is the army (state 17). Down moves to the second stack, type 8 with 40, which
        // the split halves into two stacks of 20, the new one last.
        menuRow(3, 17);
        Player.press(Player.DOWN);
        option(1, 17);
        assertArrayEquals(new byte[] {9, 40, 8, 20, 10, 120, 8, 20}, group(0));
    }

    @Test
    public void b2_mergeFillsTheMarkedStackUpToTheCap() throws Exception {
        // Merge marks the stack under the cursor (pendingAction2 = 1); down twice picks the new
        // stack at row 3. Of the 40 in all, the marked stack takes 25, the cap, and 15 stay.
        option(0, 17);
        assertEquals(1, Player.num("pendingAction2"));
        Player.press(Player.DOWN, 2);
        Player.press(Player.FIRE);
        Player.waitFor("merge", () -> Player.num("pendingAction2") == -1);
        assertArrayEquals(new byte[] {9, 40, 8, 25, 10, 120, 8, 15}, group(0));
    }

    @Test
    public void b3_aSixthStackIsRefusedWithMessage313() throws Exception {
        // Splitting the 15 gives 7 and 8, five stacks in all; a further split shows message 313
        // and changes nothing.
        option(1, 17);
        byte[] five = {9, 40, 8, 25, 10, 120, 8, 7, 8, 8};
        assertArrayEquals(five, group(0));
        option(1, 7);
        assertEquals(((short[]) Player.get("textOffsets"))[313], ((short[]) Player.get("labelWidths"))[0]);
        Player.press(Player.FIRE);
        Player.waitState(17);
        assertArrayEquals(five, group(0));
        // A merge that fits empties this stack into the marked one.
        Player.press(Player.DOWN);
        option(0, 17);
        Player.press(Player.UP);
        Player.press(Player.FIRE);
        Player.waitFor("merge", () -> Player.num("pendingAction2") == -1);
        // 7 + 8 = 15 is under the cap of 25, so a single stack of 15 is left.
        assertArrayEquals(new byte[] {9, 40, 8, 25, 10, 120, 8, 15}, group(0));
    }

    @Test
    public void b4_dismissRemovesTheStack() throws Exception {
        // Yes is the default answer, so fire dismisses the stack under the cursor, the 15 at row
        // 3.
        option(2, 22);
        Player.press(Player.FIRE);
        Player.waitState(17);
        assertArrayEquals(new byte[] {9, 40, 8, 25, 10, 120}, group(0));
    }
}
