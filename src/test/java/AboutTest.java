/*
 * Opens About from the main menu with item 22 and checks its header and the texts of its items. It
 * then checks that key -7 returns to the very same main menu object.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest
{
    @Test
    public void aboutShowsNameAndVersionAndBackReturns() throws Exception
    {
        MenuScreen main = Helper.toMainMenu();
        Helper.choose(22);
        MenuScreen about = Helper.waitForMenu(0);
        assertEquals("About", Helper.text(Helper.header(about)));
        assertEquals(4, about.items.length);
        assertEquals("Bricks", Helper.text(about.items[0]));
        assertNotNull(about.items[1]);
        assertEquals("Version 1.0", Helper.text(about.items[1]));
        assertEquals("A game of falling bricks.", Helper.text(about.items[2]));
        Helper.press(-7);
        assertSame(main, Helper.waitForMenu(29));
    }
}
