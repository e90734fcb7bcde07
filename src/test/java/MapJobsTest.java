/*
 * Plays one new game on the first map and then on map 1, checking the map's jobs in name order:
 * moving and walking, inspecting, object scripts, dialogue and long messages, the overview, the
 * hero sheet, the quest log, the gate, and the end of a turn. cursorTo steers in map cells, and
 * walk ends the turn first so the hero has fresh moves. message checks which text a state 7 screen
 * shows before fire closes it. Each step begins with the hero, mana and screen where the one
 * before left them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map jobs, one game played in order: each step starts where the one before it left off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    @BeforeClass
    public static void newGameOnTheMap() throws Exception {
        Player.start();
        // Fire on the main menu opens state 12, and soft left takes the empty name and starts the
        // game.
        Player.press(Player.FIRE);
        Player.waitState(12);
        Player.press(Player.SOFT_LEFT);
        Player.waitFor("the hero's turn", MapJobsTest::idle);
    }

    static boolean idle() throws Exception {
        return Player.state() == 0 && Player.num("currentLevel") == 0 && Player.num("nextState") == -100
                && !(Boolean) Player.get("flagLoaded") && !(Boolean) Player.get("pathDone");
    }

    /** An object's map << 10 | y << 5 | x. */
    static int place(int node) throws Exception {
        // Each node has four shorts, and element 1 is the packed place; 9 << 5 | 3 is 291, column
        // 3 of row 9 on map 0.
        return ((short[]) Player.get("nodeInfo"))[node * 4 + 1];
    }

    static boolean shows(int text) throws Exception {
        // A message shows text n when its first wrapped line starts at textOffsets[n].
        return ((short[]) Player.get("labelWidths"))[0] == ((short[]) Player.get("textOffsets"))[text];
    }

    static void cursorTo(int x, int y) throws Exception {
        // Presses up to 60 times, columns first, and returns quietly if the cell is not reached.
        for (int i = 0; i < 60; i++) {
            int dx = x - Player.num("cursorCol") - Player.num("scrollX") / 16;
            int dy = y - Player.num("cursorRow") - Player.num("scrollY") / 16;
            if (dx == 0 && dy == 0) {
                return;
            }
            Player.press(dx > 0 ? Player.RIGHT : dx < 0 ? Player.LEFT : dy > 0 ? Player.DOWN : Player.UP);
        }
    }

    /** Ends the turn and waits for the hero's next one, which brings one more mana. */
    static void endTurn() throws Exception {
        int mana = Player.num("bonus");
        Player.press(Player.STAR);
        // Mana is read before the star, and the wait needs both the extra point and an idle map.
        Player.waitFor("the next turn", () -> Player.num("bonus") == mana + 1 && idle());
    }

    /** With a fresh turn's moves, fire plans the path to the cell and fire on its end walks it. */
    static void walk(int x, int y) throws Exception {
        endTurn();
        cursorTo(x, y);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
    }

    static void menuRow(int row) throws Exception {
        Player.press(Player.SOFT_LEFT);
        Player.waitState(15);
        // There is no press limit: the loop runs until the cursor reaches the row.
        while (Player.num("cursorBlink") != row) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
    }

    static void message(int text) throws Exception {
        Player.waitState(7);
        assertTrue(shows(text));
        Player.press(Player.FIRE);
        Player.waitFor("the map", MapJobsTest::idle);
    }

    @Test
    public void a1_moveRefusesAnUnreachableCellThenWalksAPath() throws Exception {
        cursorTo(1, 1); // the hermit, walled in
        Player.press(Player.FIRE);
        message(316);
        // The refused move leaves the hero at (3, 9) with bonus2 still 0.
        assertEquals(9 << 5 | 3, place(0));
        assertEquals(0, Player.num("bonus2"));
        cursorTo(3, 12);
        Player.press(Player.FIRE);
        // The three cells from row 9 to row 12 give a 6-byte path. The second fire walks it, and
        // bonus2 becomes 3.
        assertEquals(6, ((byte[]) Player.get("pathBuffer")).length);
        Player.press(Player.FIRE);
        Player.waitFor("the walk", () -> place(0) == (12 << 5 | 3) && idle());
        assertEquals(3, Player.num("bonus2"));
        cursorTo(15, 12);
        // Column 15 pushes the view one cell, 16 pixels, to the right.
        assertEquals(16, Player.num("scrollX"));
    }

    @Test
    public void a2_inspectShowsAnObjectsStrength() throws Exception {
        cursorTo(5, 2);
        Player.press(Player.ZERO);
        message(408);
        cursorTo(5, 16);
        Player.press(Player.ZERO);
        message(409);
    }

    @Test
    public void a3_scriptsRunWhenTheHeroMeetsTheirObjects() throws Exception {
        walk(5, 11);
        // place >> 10 drops x and y and leaves the map field, which the script sets to 31.
        Player.waitFor("the rock hidden", () -> place(12) >> 10 == 31);
        walk(5, 9);
        Player.waitFor("the quest started", () -> ((byte[]) Player.get("itemCounts"))[0] == 1);
        walk(5, 10);
        Player.waitFor("the quest done", () -> ((byte[]) Player.get("itemCounts"))[0] == 2);
        assertEquals(40, Player.num("brightness"));
        walk(5, 8);
        message(322);
        // The value after the index findIndex gives is checked for each item.
        assertEquals(2, GameCanvas.entryData[GameCanvas.findIndex(15, 1) + 1]); // the gems
        assertEquals(3, GameCanvas.entryData[GameCanvas.findIndex(12, 1) + 1]); // and the herb
        int mana = Player.num("bonus");
        walk(5, 7);
        // The walk's own end of turn adds one mana before the shrine does, so mana + 20 is a lower
        // bound, not an exact sum.
        Player.waitFor("the shrine's mana", () -> Player.num("bonus") >= mana + 20);
        int gold = Player.num("maxHealth");
        walk(5, 6);
        Player.waitFor("the chest's gold", () -> Player.num("maxHealth") == gold + 600);
        walk(5, 14);
        Player.waitFor("the key taken", () -> GameCanvas.findIndex(11, 1) == -1);
        walk(5, 15);
        message(106);
        Player.waitFor("the bard gone", () -> place(15) >> 10 == 31);
        walk(5, 3);
        Player.waitState(3);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor("the map", MapJobsTest::idle);
        walk(5, 16);
        Player.waitState(6);
        // Soft right is tried once a second, at most 20 times; then state 13 takes down and fire.
        for (int i = 0; i < 20 && Player.state() != 13; i++) {
            Player.press(Player.SOFT_RIGHT); // works once the player's side acts
            Thread.sleep(1000);
        }
        Player.press(Player.DOWN);
        Player.press(Player.FIRE); // retreat
        Player.waitFor("the map", MapJobsTest::idle);
    }

    @Test
    public void a4_dialogueMovesOverTheAnswersAndPagesTheText() throws Exception {
        walk(5, 4);
        Player.waitState(14);
        // detailMode 1 shows the answers. Right moves tabIndex to the second answer, and fire on
        // it leads to message 103.
        Player.waitFor("the answers", () -> Player.num("detailMode") == 1);
        Player.press(Player.RIGHT);
        Player.waitFor("the second answer", () -> Player.num("tabIndex") == 1);
        Player.press(Player.FIRE);
        message(103);
        walk(5, 17);
        Player.waitState(14);
        // This dialogue opens on its text with detailMode 0. The first fire pages it and shows the
        // answers, and the second leads to state 11 with text 109, which a5 scrolls.
        assertEquals(0, Player.num("detailMode"));
        Player.press(Player.FIRE);
        assertNotEquals(0, Player.num("listScroll"));
        assertEquals(1, Player.num("detailMode"));
        Player.press(Player.FIRE);
        Player.waitState(11);
        assertTrue(shows(109));
    }

    @Test
    public void a5_longMessageScrollsAndFireReturnsToTheMap() throws Exception {
        // Each down moves textScroll one line, to 1 then 2, and up takes it back to 1.
        for (int line : new int[] {1, 2}) {
            Player.press(Player.DOWN);
            Player.waitFor("a line down", () -> Player.num("textScroll") == line);
        }
        Player.press(Player.UP);
        Player.waitFor("a line up", () -> Player.num("textScroll") == 1);
        Player.press(Player.FIRE);
        Player.waitFor("the map", MapJobsTest::idle);
    }

    @Test
    public void a6_overviewDrawsTheMapAndAnyKeyClosesIt() throws Exception {
        menuRow(5);
        Player.waitFor("the overview drawn", () -> (Boolean) Player.get("overviewShown") && !(Boolean) Player.get("animating"));
        // 4 px a cell, the box centred: the screen's pixel of column 2 of the hero's row 9
        int[] grass = new int[1];
        ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage().getRGB(grass, 0, 1, 56 + 2 * 4 + 1, 129 + 9 * 4 + 1, 1, 1);
        // The pixel, (65, 166) from 56 + 2 * 4 + 1 and 129 + 9 * 4 + 1, is read while the overview
        // is up. Its colour is checked after a key has closed the overview.
        Player.press(Player.LEFT);
        Player.waitFor("the map", MapJobsTest::idle);
        assertEquals(false, Player.get("overviewShown"));
        assertEquals(0x5CA124, grass[0] & 0xffffff);
    }

    @Test
    public void a7_heroStatusIsDrawnWhole() throws Exception {
        menuRow(0);
        Player.waitState(4);
        // needsRedraw turning false means the sheet has been drawn in full.
        Player.waitFor("the sheet drawn", () -> !(Boolean) Player.get("needsRedraw"));
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(0);
        assertNotEquals(0, GameCanvas.navigator.openState); // the first hint
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor("the map", MapJobsTest::idle);
    }

    @Test
    public void a8_questLogHoldsTheStartedQuestOnce() throws Exception {
        menuRow(4);
        Player.waitState(21);
        short[] offsets = (short[]) Player.get("textOffsets");
        // Text 324 spans textOffsets[324] to textOffsets[325]. Equal first and last indexes mean
        // the log holds it exactly once.
        String quest = ((String) Player.get("textData")).substring(offsets[324], offsets[325]);
        String log = (String) Player.get("altLabel");
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor("the map", MapJobsTest::idle);
        assertTrue(log.contains(quest));
        assertEquals(log.indexOf(quest), log.lastIndexOf(quest));
    }

    @Test
    public void a9_travelThroughTheEastGate() throws Exception {
        walk(5, 13);
        // 9 << 5 | 13 is 301, the gate cell. The walk to (15, 9) then reaches map 1 at (1, 9),
        // which is 289 once 0x3ff masks off the map bits.
        Player.waitFor("the teleport", () -> place(0) == (9 << 5 | 13) && idle());
        walk(15, 9);
        Player.waitFor("the next map", () -> Player.num("baseValue") == 1 && idle());
        assertEquals(9 << 5 | 1, place(0) & 0x3ff);
        cursorTo(3, 9);
        Player.press(Player.ZERO);
        message(410); // the dark lord
    }

    @Test
    public void b1_endTurnMovesTheOthersAndGivesBackTheMoves() throws Exception {
        // Node 46's place is kept to see it move when the turn ends. The 40-byte path to (13, 1)
        // stops short, the turn passes with mana + 1, and pathBuffer still holds a path. Menu row
        // 6 ends the third turn, giving mana + 3.
        int wanderer = place(46);
        int mana = Player.num("bonus");
        cursorTo(13, 1);
        Player.press(Player.FIRE);
        assertEquals(40, ((byte[]) Player.get("pathBuffer")).length);
        Player.press(Player.FIRE); // more steps than moves left: the turn ends on the way
        Player.waitFor("the next turn", () -> Player.num("bonus") == mana + 1 && idle());
        assertNotEquals(wanderer, place(46));
        assertNotEquals(1 << 5 | 13, place(0) & 0x3ff);
        assertNotNull(Player.get("pathBuffer"));
        endTurn();
        assertEquals(0, Player.num("bonus2"));
        menuRow(6);
        Player.waitFor("the next turn", () -> Player.num("bonus") == mana + 3 && idle());
    }
}
