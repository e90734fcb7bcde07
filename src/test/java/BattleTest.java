/*
 * Plays one new game through its battles with the Player helper and reads the game's fields to
 * check each result. The tests run in name order and share that game. The a tests fight the orcs
 * met at (5, 16) and then retreat, the b tests fight the goblins at (5, 2) to a win and a level
 * up, and c dismisses the whole army and loses to the orcs. The helpers move the cursor one key at
 * a time and wait for game states between steps, so that each key press lands on the screen it is
 * meant for.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle jobs on one game: the orcs (id 45), the goblins (id 2), then a defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * The gold (kept in the maxHealth field) before b2's bolt; b3 needs it because the bolt may
     * already end the battle.
     */
    static int gold;

    static short[] shorts(String field) throws Exception {
        return (short[]) Player.get(field);
    }

    /**
     * nodeCounts holds two shorts per battle unit, its type and its total health. Units 0 to 2 are
     * the player's stacks, and the enemies follow from index 3.
     */
    static short[] counts() throws Exception {
        return shorts("nodeCounts");
    }

    /**
     * Two bytes per battle unit: its column, then its row.
     */
    static byte[] cells() throws Exception {
        return (byte[]) Player.get("unitPositions");
    }

    static byte[] group(int g) throws Exception {
        short[] index = shorts("entryIndex");
        return Arrays.copyOfRange((byte[]) Player.get("entryData"), index[g * 2], index[g * 2] + index[g * 2 + 1] * 2);
    }

    static void cursorTo(int col, int row) throws Exception {
        // Steps from the current cell by the signed differences, columns first: going from (6, 2)
        // to (4, 0) takes two lefts and then two ups.
        int dc = col - Player.num("cursorCol"), dr = row - Player.num("cursorRow");
        Player.press(dc > 0 ? Player.RIGHT : Player.LEFT, Math.abs(dc));
        Player.press(dr > 0 ? Player.DOWN : Player.UP, Math.abs(dr));
    }

    static void cursorToUnit(int unit) throws Exception {
        cursorTo(cells()[unit * 2], cells()[unit * 2 + 1]);
    }

    /** Walks the hero up to the object at (x, y). */
    static void meet(int x, int y) throws Exception {
        // The cursor moves only once the map (state 0) is up with currentLevel 0 and both flags
        // false.
        Player.waitFor("the hero's turn", () -> Player.state() == 0 && Player.num("currentLevel") == 0
                && !(Boolean) Player.get("pathDone") && !(Boolean) Player.get("flagLoaded"));
        cursorTo(x, y);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
    }

    /** Ends the turn; mana grows by one. */
    static void endTurn() throws Exception {
        int mana = Player.num("bonus");
        Player.press(Player.STAR);
        // The raised mana is the sign that the turn has passed.
        Player.waitFor("the next turn", () -> Player.num("bonus") == mana + 1);
    }

    static boolean myTurn() throws Exception {
        // A unit of the player's counts as ready only in state 6 with every one of these flags
        // settled and hoverNode at 100; the waits hold keys back until then.
        return Player.state() == 6 && Player.num("currentLevel") == 0 && (Boolean) Player.get("dirty2")
                && !(Boolean) Player.get("flagLoaded") && !(Boolean) Player.get("actionTaken")
                && Player.num("hoverNode") == 100 && !(Boolean) Player.get("effectActive");
    }

    static void waitMyTurn() throws Exception {
        // The wait also ends when the battle leaves state 6, so callers never wait on a battle
        // that is over.
        Player.waitFor("the player's turn", () -> myTurn() || Player.state() != 6);
    }

    static void message(int id) throws Exception {
        // A message screen is state 7 whose first line starts at the offset of text id; the null
        // check comes before the index.
        Player.waitFor("message " + id, () -> Player.state() == 7 && Player.get("labelWidths") != null
                && shorts("labelWidths")[0] == shorts("textOffsets")[id]);
    }

    /** Battle menu: row 0 info, 1 retreat, 2 skip. */
    static void menuRow(int row) throws Exception {
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(13);
        Player.press(Player.DOWN, row);
        Player.press(Player.FIRE);
    }

    /** Spell list cell, options row 1. */
    static void cast(int cell) throws Exception {
        // Soft left opens the spell list (state 18).
        Player.press(Player.SOFT_LEFT);
        Player.waitState(18);
        // The list keeps its column from the last visit.
        Player.press(Player.LEFT);
        Player.press(Player.RIGHT, cell);
        // Soft left on the list opens its options (state 19), and down picks row 1.
        Player.press(Player.SOFT_LEFT);
        Player.waitState(19);
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
    }

    static void refused(int cell, int text) throws Exception {
        cast(cell);
        message(text);
        // Fire closes the message and returns to the spell list; soft right then goes back to the
        // battle.
        Player.press(Player.FIRE);
        Player.waitState(18);
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(6);
    }

    /** Each own unit fires at the first living enemy, or skips when that does nothing. */
    static void fightToTheEnd() throws Exception {
        // At most 30 actions, so a battle that gets stuck fails the test instead of hanging it.
        for (int turn = 0; turn < 30 && Player.state() == 6; turn++) {
            waitMyTurn();
            int unit = Player.num("selectedIndex2"), e = 3;
            // Finds the first enemy, from index 3 on, that has health left; if none is found,
            // every enemy is beaten.
            while (e < counts().length / 2 && counts()[e * 2 + 1] <= 0) {
                e++;
            }
            if (e == counts().length / 2) {
                break;
            }
            cursorToUnit(e);
            Player.press(Player.FIRE);
            // If fire left the same unit ready, it did nothing, so that unit skips with battle
            // menu row 2.
            if (myTurn() && Player.num("selectedIndex2") == unit) {
                menuRow(2);
            }
            Player.waitFor("the unit's action", () -> Player.num("selectedIndex2") != unit || Player.state() != 6);
        }
    }

    @Test
    public void a1_aCastWithoutManaOrLevelIsRefusedAndSpendsNothing() throws Exception {
        Player.start();
        // Fire on the start screen leads to state 12, the name entry; there fire adds a character
        // and soft left takes the name and leads to the map.
        Player.press(Player.FIRE);
        Player.waitState(12);
        Player.press(Player.FIRE);
        Player.press(Player.SOFT_LEFT);
        Player.waitState(0);
        meet(5, 16);
        Player.waitState(6);
        // Group 0 as health (count x hp) in column 0, the orcs (type 3 first) in column 6.
        assertArrayEquals(new short[] {9, 4000, 8, 1200, 10, 6000, 3}, Arrays.copyOf(counts(), 7));
        // Unit 3, the first orc stack, stands in column 6.
        assertEquals(6, cells()[6]);
        waitMyTurn();
        // With 0 mana, the fire bolt in cell 0 is refused with message 319.
        refused(0, 319);
        // Lightning is tier 1, too high for level 1.
        refused(1, 320);
        // Neither refusal uses up mana, a charge in group 2, or the first unit's turn.
        assertEquals(0, Player.num("bonus"));
        assertArrayEquals(new byte[] {8, 3, 9, 1}, group(2));
        assertEquals(0, Player.num("selectedIndex2"));
    }

    @Test
    public void a2_zeroOrMenuRowZeroShowsTheUnitSheet() throws Exception {
        cursorToUnit(3);
        for (int way = 0; way < 2; way++) {
            if (way == 0) {
                Player.press(Player.ZERO);
            } else {
                menuRow(0);
            }
            Player.waitState(16);
            // The count in whole orcs of 100 health.
            assertEquals((counts()[7] + 99) / 100, Player.num("iconY"));
            Player.press(Player.SOFT_RIGHT);
            Player.waitState(6);
        }
    }

    @Test
    public void a3_fireMovesAUnitAndShootsAsResolveCombatCounts() throws Exception {
        waitMyTurn();
        // Unit 0 moves to (4, 0), and the next unit to act is the archers.
        cursorTo(4, 0);
        Player.press(Player.FIRE);
        waitMyTurn();
        assertArrayEquals(new byte[] {4, 0}, Arrays.copyOf(cells(), 2));
        // The archers (40 of 30 health) shoot the last stack from afar.
        int e = counts().length / 2 - 1, type = counts()[e * 2];
        short before = counts()[e * 2 + 1];
        byte[] data = (byte[]) Player.get("levelData");
        // Attack is bits 1 to 3 of byte 3 of the type 8 record plus menuIconsA[8], and defense is
        // bits 4 to 6 of byte 5 of the target's record plus menuIconsB. With attack 3 and defense
        // 2, the shot takes 40 * 3 * 16 / 13 = 147 health.
        int attack = (data[8 * 6 + 3] >> 1 & 7) + ((byte[]) Player.get("menuIconsA"))[8];
        int defense = (data[type * 6 + 5] >> 4 & 7) + ((byte[]) Player.get("menuIconsB"))[type];
        int damage = 40 * attack * (6 * attack - defense) / (3 * attack + 2 * defense);
        cursorToUnit(e);
        Player.press(Player.FIRE);
        waitMyTurn();
        // A computed damage under 2 is expected to take 42 instead.
        assertEquals(before - (damage < 2 ? 42 : damage), counts()[e * 2 + 1]);
        // After the archers act, unit 2 is next.
        assertEquals(2, Player.num("selectedIndex2"));
    }

    @Test
    public void a4_skipPassesTheTurnAndTheEnemyMovesAndAttacks() throws Exception {
        short[] before = counts().clone();
        byte[] cells = cells().clone();
        menuRow(2);
        // The orcs at (6, 0) walk up to the knights and strike, and the knights strike back.
        waitMyTurn();
        // Unit 0 acts again, so a new round has begun.
        assertEquals(0, Player.num("selectedIndex2"));
        assertTrue(counts()[1] < before[1]);
        assertTrue(counts()[7] < before[7]);
        assertTrue(cells()[6] != cells[6]);
    }

    @Test
    public void a5_retreatKeepsHalfOfEachStack() throws Exception {
        short[] c = counts();
        // Each stack's health is rounded up to whole units (100, 30 and 50 health each) and then
        // halved, rounding down. For example, 3950 health is 40 knights, so 20 stay.
        byte[] half = {9, (byte) ((c[1] + 99) / 100 / 2), 8, (byte) ((c[3] + 29) / 30 / 2), 10, (byte) ((c[5] + 49) / 50 / 2)};
        menuRow(1);
        Player.waitState(0);
        assertArrayEquals(half, group(0));
        // The orcs stay on map 0.
        assertEquals(0, shorts("nodeInfo")[45 * 4 + 1] >> 10);
    }

    @Test
    public void b1_theGoblinsRefuseARetreat() throws Exception {
        meet(5, 7);
        // The object at (5, 7) raises the mana to 20, and the end of turn makes it 21.
        Player.waitFor("the shrine's mana", () -> Player.num("bonus") == 20);
        endTurn();
        meet(5, 2);
        Player.waitState(6);
        waitMyTurn();
        // Retreat (row 1) gives message 303 here, and the unit keeps its turn.
        menuRow(1);
        message(303);
        Player.press(Player.FIRE);
        Player.waitState(6);
        assertEquals(0, Player.num("selectedIndex2"));
    }

    @Test
    public void b2_aFireBoltCostsManaAndAChargeAndHitsItsTarget() throws Exception {
        waitMyTurn();
        // The bolt may end the battle: the gold before it.
        gold = Player.num("maxHealth");
        cast(0);
        Player.waitState(6);
        // Mana drops from the 21 left after b1's end of turn to 11, and spell 8 drops from 3
        // charges to 2.
        assertEquals(11, Player.num("bonus"));
        assertArrayEquals(new byte[] {8, 2, 9, 1}, group(2));
        short before = counts()[7];
        cursorToUnit(3);
        Player.press(Player.FIRE);
        Player.waitFor("the fire bolt", () -> counts()[7] != before);
        // The bolt takes 50 health from unit 3.
        assertEquals(before - 50, counts()[7]);
    }

    @Test
    public void b3_winningGivesExperienceGoldAndShowsTheLosses() throws Exception {
        fightToTheEnd();
        Player.waitState(24);
        // Experience reads 105, and the gold has grown by 700.
        assertEquals(105, Player.num("brightness"));
        assertEquals(gold + 700, Player.num("maxHealth"));
        assertTrue(((String) Player.get("altLabel")).startsWith("Victory! Your losses:"));
        Player.press(Player.SOFT_RIGHT);
        // Soft right may lead to the map directly or to a message first.
        Player.waitFor("the map", () -> Player.state() == 0 || Player.state() == 7);
        // The goblins' node 2 goes to map 31, the map that ResourceGen parks unused nodes on.
        assertEquals(31, shorts("nodeInfo")[2 * 4 + 1] >> 10);
    }

    @Test
    public void b4_levelUpRaisesTheChosenSkillTheLevelAndTheThreshold() throws Exception {
        // Message 318 leads on to the skill choice (state 23); down and fire pick the second row,
        // the attack skill.
        message(318);
        Player.press(Player.FIRE);
        Player.waitState(23);
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        Player.waitState(0);
        assertEquals(1, Player.num("attackSkill"));
        assertEquals(2, Player.num("level"));
        assertEquals(150, Player.num("experience"));
    }

    @Test
    public void c_withNoArmyLeftTheBattleIsLostAndTheMainMenuFollows() throws Exception {
        // Dismiss the three stacks: menu row 3, then options row 2 and yes for each.
        Player.press(Player.SOFT_LEFT);
        // Menu row 3 opens the army list.
        Player.waitState(15);
        Player.press(Player.DOWN, 3);
        Player.press(Player.FIRE);
        for (int i = 0; i < 3; i++) {
            // Each dismissal returns to the army list (state 17); yes is the default answer, so
            // fire confirms it.
            Player.waitState(17);
            Player.press(Player.SOFT_LEFT);
            Player.waitState(19);
            Player.press(Player.DOWN, 2);
            Player.press(Player.FIRE);
            Player.waitState(22);
            Player.press(Player.FIRE);
        }
        Player.waitState(17);
        assertEquals(0, group(0).length);
        Player.press(Player.SOFT_RIGHT);
        // Leaving the menu opens a guide page, which the next soft key closes.
        Player.waitFor("the hint page", () -> ((SaveData) Player.get("navigator")).openState != 0);
        Player.press(Player.SOFT_RIGHT);
        endTurn();
        meet(5, 16);
        // With no army left, the same orcs lead to state 25, the defeat.
        Player.waitState(25);
        // The battle takes the raised skill as the bonus of the player's unit types.
        assertEquals(1, ((byte[]) Player.get("menuIconsA"))[10]);
        Player.press(Player.SOFT_RIGHT);
        // Soft right after the defeat leads to state 1, the main menu.
        Player.waitState(1);
    }
}
