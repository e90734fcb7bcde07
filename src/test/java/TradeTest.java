/*
 * Drives one game through the merchant's exchange with key presses and checks the game's named
 * values after each step. The setup walks to the merchant once. Each test starts where the
 * previous one left the screen and both inventories, so the name-ascending order is required, and
 * renaming a test can break the ones after it. Both sides are byte arrays of (item id, count)
 * pairs, and gold is read as maxHealth, starting at 500.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The merchant's exchange: items (group 1) against goods (group 3), 500 gold (one game, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeTest {
    /**
     * Reads a named value from the running game; the tests use it for the two inventory arrays of
     * (item id, count) pairs.
     */
    static byte[] side(String name) throws Exception {
        return (byte[]) Player.get(name);
    }

    /** Soft left on the stack under the cursor, fire n times, soft right moves the amount. */
    static void move(int fires, int amount) throws Exception {
        Player.press(Player.SOFT_LEFT);
        Player.waitState(5);
        Player.press(Player.FIRE, fires);
        // The chosen amount shows as cursorStep and the total price as amount times the unit price
        // in hpDisplay, e.g. 5 at 40 gives 200.
        assertEquals(amount, Player.num("cursorStep"));
        assertEquals(amount * Player.num("hpDisplay"), Player.num("scoreDisplay"));
        // Soft right confirms the move, and the exchange returns to state 3.
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(3);
    }

    @BeforeClass
    public static void toTheMerchant() throws Exception {
        Player.start();
        Player.newGameToMap();
        Player.press(Player.RIGHT, 2);
        Player.press(Player.UP, 6);
        Player.press(Player.FIRE);
        // The pause lets the first press take effect before the second one opens the exchange.
        Thread.sleep(300);
        Player.press(Player.FIRE);
        Player.waitState(3);
    }

    @Test
    public void a_theExchangeShowsBothSidesAndTheSheetOfTheOtherSide() throws Exception {
        assertArrayEquals(new byte[] {11, 1, 12, 2}, side("selectedStats"));
        assertArrayEquals(new byte[] {12, 5, 13, 1, 18, 1}, side("selectedStatsAlt"));
        Player.press(Player.RIGHT, 6);
        Player.press(Player.FIRE);
        Player.waitState(16);
        // Boots: description text 54+18.
        assertEquals(72, Player.num("textId2"));
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(3);
    }

    @Test
    public void b_theAmountStaysWithinTheStackAndDownLowersIt() throws Exception {
        Player.press(Player.LEFT, 2);
        Player.press(Player.SOFT_LEFT);
        Player.waitState(5);
        // Seven presses against the merchant's stack of 5 herbs stop at 5.
        Player.press(Player.FIRE, 7);
        assertEquals(5, Player.num("cursorStep"));
        assertEquals(40, Player.num("hpDisplay"));
        assertEquals(200, Player.num("scoreDisplay"));
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        assertEquals(160, Player.num("scoreDisplay"));
        // Soft left here cancels, so gold stays 500 and the merchant's side is unchanged.
        Player.press(Player.SOFT_LEFT);
        Player.waitState(3);
        assertEquals(500, Player.num("maxHealth"));
        assertArrayEquals(new byte[] {12, 5, 13, 1, 18, 1}, side("selectedStatsAlt"));
    }

    @Test
    public void c_buyingCostsGoldAndSellingPaysIt() throws Exception {
        Player.press(Player.RIGHT, 2);
        move(1, 1);
        // One item bought for 240 leaves 260 of the 500.
        assertEquals(260, Player.num("maxHealth"));
        Player.press(Player.LEFT, 5);
        move(2, 2);
        assertEquals(260 + 64, Player.num("maxHealth"));
        // Selling both herbs removes that pair from the hero's side and adds 2 to the merchant's
        // 5, while the bought item 18 moves the other way.
        assertArrayEquals(new byte[] {11, 1, 18, 1}, side("selectedStats"));
        assertArrayEquals(new byte[] {12, 7, 13, 1}, side("selectedStatsAlt"));
    }

    @Test
    public void d_buyingMoreThanTheGoldStopsAtWhatItPays() throws Exception {
        Player.press(Player.RIGHT, 4);
        move(1, 1);
        Player.press(Player.LEFT);
        // The first buy cost 200, leaving 124, which pays for only 3 herbs at 40, so five presses
        // stop at 3 and 4 gold remains.
        move(5, 3);
        assertEquals(124 - 120, Player.num("maxHealth"));
        assertArrayEquals(new byte[] {11, 1, 18, 1, 13, 1, 12, 3}, side("selectedStats"));
        assertArrayEquals(new byte[] {12, 4}, side("selectedStatsAlt"));
    }

    @Test
    public void e_softRightWritesBothSidesBackAndReturnsToTheMap() throws Exception {
        Player.press(Player.SOFT_RIGHT);
        Player.waitState(0);
        short[] index = (short[]) Player.get("entryIndex");
        byte[] data = (byte[]) Player.get("entryData");
        // After the write-back, the 16 bytes at index[2] begin with the 8 hero bytes left by the
        // previous test.
        assertEquals(4, index[3]);
        assertEquals(1, index[7]);
        assertArrayEquals(new byte[] {11, 1, 18, 1, 13, 1, 12, 3, 8, 3, 9, 1, 12, 4, 15, 2},
                java.util.Arrays.copyOfRange(data, index[2], index[2] + 16));
    }

    @Test
    public void f_aStackPastTheCapOnTheRightFormsANewPair() throws Exception {
        Player.press(Player.RIGHT); // from the hero beside the merchant onto the merchant
        Player.press(Player.FIRE);
        Thread.sleep(300);
        Player.press(Player.FIRE);
        Player.waitState(3);
        // A herb count of 125 makes the 3 herbs moved next go past the stack cap.
        side("selectedStatsAlt")[1] = 125; // the merchant's herbs
        // Steps the cursor toward column 3 from whichever side it starts on.
        while (Player.num("slotColumn") != 3) {
            Player.press(Player.num("slotColumn") < 3 ? Player.RIGHT : Player.LEFT);
        }
        move(3, 3);
        // The 125 stays as it is, and the 3 herbs form a second pair of item 12.
        assertArrayEquals(new byte[] {12, 125, 12, 3}, side("selectedStatsAlt"));
    }
}
