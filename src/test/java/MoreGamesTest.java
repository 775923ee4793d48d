/*
 * Opens More games with item 46, where focus starts on item 2, and a down press moves it to 3. Key
 * -4 then clears flag 8192 on item 3 and puts focus back on 2, while -3 sets the flag again.
 * Choosing 1 and answering 18 hands the link to platformRequest, which stores it in
 * Helper.request, and the game thread keeps running.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesTest
{
    @Test
    public void browseGamesOpenALinkAndGoBack() throws Exception
    {
        MenuScreen main = Helper.toMainMenu();
        Helper.choose(46);
        MenuScreen games = Helper.waitForMenu(1, 2);
        assertEquals("More games", Helper.text(Helper.header(games)));
        assertEquals(2, games.focusIndex);
        Helper.press(-2);
        assertEquals(3, games.focusIndex);
        Helper.press(-4);
        assertSame(games, Helper.waitForMenu(1));
        assertFalse(games.items[3].hasFlags(8192));
        assertEquals(2, games.focusIndex);
        Helper.press(-3);
        assertSame(games, Helper.waitForMenu(1, 2));
        assertTrue(games.items[3].hasFlags(8192));

        Helper.choose(1);
        MenuScreen ask = Helper.waitForMenu(18, 19);
        assertEquals("Open this link? The game may close.", Helper.text(ask.items[0]));
        Helper.choose(18);
        assertSame(games, Helper.waitForMenu(1, 2));
        assertEquals("http://localhost/bricks2", Helper.request);
        assertTrue(Helper.thread().isAlive());
        Helper.press(-7);
        assertSame(main, Helper.waitForMenu(29));
    }
}
