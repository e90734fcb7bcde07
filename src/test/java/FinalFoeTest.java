/*
 * Plays a new game from the main menu through the gate to map 1 and into the battle with the foe
 * at (3, 9), then checks the ending text and the return to the main menu. In the battle, each unit
 * on turn aims the cursor at the nearest living enemy, and skips when that fire is not taken. All
 * reads go to GameCanvas fields through Player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The final battle: the dark lord (object 341) beaten by plain play ends the game. */
public class FinalFoeTest {
    static boolean idle() throws Exception {
        return Player.state() == 0 && Player.num("currentLevel") == 0 && Player.num("nextState") == -100
                && !(Boolean) Player.get("flagLoaded") && !(Boolean) Player.get("pathDone");
    }

    /**
     * Element 1 of nodeInfo is object 0's packed place, map << 10 | y << 5 | x; for example, 9 <<
     * 5 | 13 is 301.
     */
    static int place() throws Exception {
        return ((short[]) Player.get("nodeInfo"))[1];
    }

    /** Moves the cursor to (x, y), on the map (scrolled) or in the battle, then fire: once in the battle, twice on the map. */
    static void go(int x, int y, boolean map) throws Exception {
        for (int i = 0; i < 40; i++) {
            // On the map the cursor counts from the scrolled view, so scrollX / 16 whole cells are
            // added back; scrollX 32 with cursorCol 3 is column 5.
            int dx = x - Player.num("cursorCol") - (map ? Player.num("scrollX") / 16 : 0);
            int dy = y - Player.num("cursorRow") - (map ? Player.num("scrollY") / 16 : 0);
            if (dx == 0 && dy == 0) {
                break;
            }
            Player.press(dx > 0 ? Player.RIGHT : dx < 0 ? Player.LEFT : dy > 0 ? Player.DOWN : Player.UP);
        }
        Player.press(Player.FIRE, map ? 2 : 1);
    }

    static boolean myTurn() throws Exception {
        return Player.state() == 6 && Player.num("currentLevel") == 0 && (Boolean) Player.get("dirty2")
                && !(Boolean) Player.get("flagLoaded") && !(Boolean) Player.get("actionTaken")
                && Player.num("hoverNode") == 100 && !(Boolean) Player.get("effectActive");
    }

    @Test
    public void beatingTheDarkLordShowsTheEndingAndTheMainMenu() throws Exception {
        Player.start();
        Player.newGameToMap();
        go(5, 13, true);
        Player.waitFor("the teleport", () -> place() == (9 << 5 | 13) && idle());
        go(15, 9, true);
        Player.waitFor("map 1", () -> Player.num("baseValue") == 1 && idle());
        assertEquals(9 << 5 | 1, place() & 0x3ff);
        go(3, 9, true);
        Player.waitFor("the battle", () -> Player.state() == 6 || Player.state() == 7);
        if (Player.state() == 7) {
            Player.press(Player.FIRE);
        }
        Player.waitState(6);
        int own = 3; // the army (group 0) holds three stacks
        for (int turn = 0; turn < 100 && Player.state() == 6; turn++) {
            Player.waitFor("the player's turn", () -> myTurn() || Player.state() != 6);
            short[] counts = (short[]) Player.get("nodeCounts");
            byte[] cells = (byte[]) Player.get("unitPositions");
            // The unit on turn goes for the nearest living enemy, or skips (menu row 2) when it cannot.
            int unit = Player.num("selectedIndex2"), e = 0, best = 99;
            // Indexes from 3 on are enemies. Each has two counts, the second being its living
            // number, and two cell bytes. A unit at (2, 3) and an enemy at (5, 4) are d = 3 + 1 =
            // 4 apart.
            for (int k = own; k < counts.length / 2; k++) {
                int d = Math.abs(cells[k * 2] - cells[unit * 2]) + Math.abs(cells[k * 2 + 1] - cells[unit * 2 + 1]);
                if (counts[k * 2 + 1] > 0 && d < best) {
                    e = k;
                    best = d;
                }
            }
            // e stays 0 only when no enemy is alive within 99 steps, and then the loop stops.
            if (e == 0) {
                break;
            }
            go(cells[e * 2], cells[e * 2 + 1], false);
            // If the same unit is still on turn after the fire, no attack was taken, so the state
            // 13 menu skips it.
            if (myTurn() && Player.num("selectedIndex2") == unit) {
                Player.press(Player.SOFT_RIGHT);
                Player.waitState(13);
                Player.press(Player.DOWN, 2);
                Player.press(Player.FIRE);
                Player.waitState(6);
            }
            // Positions are read again only after this unit's action has finished.
            Player.waitFor("the unit's action", () -> Player.num("selectedIndex2") != unit || Player.state() != 6);
        }
        // State 24 must show text 309 with no altLabel, and soft right from there must reach state
        // 1.
        Player.waitState(24);
        short[] offsets = (short[]) Player.get("textOffsets");
        assertNull(Player.get("altLabel"));
        assertEquals(offsets[309], ((short[]) Player.get("labelWidths"))[0]);
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(1);
    }
}
