import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void startsThroughTheSplashAndLoaderToTheMainMenu() throws Exception {
        Player.start();
        assertEquals(1, Player.state());
        // No save yet: New game, Settings, Help, More games and Exit, from row case 2 on.
        assertEquals(5, Player.num("menuRows"));
        assertEquals(2, Player.num("menuIndex"));
    }
}
