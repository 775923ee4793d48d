/*
 * Opens Help with item 20 and checks its header and that its single item starts with the expected
 * text. Key -7 must return to the same main menu object.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest
{
    @Test
    public void helpShowsItsTextAndBackReturns() throws Exception
    {
        MenuScreen main = Helper.toMainMenu();
        Helper.choose(20);
        MenuScreen help = Helper.waitForMenu(0);
        assertEquals("Help", Helper.text(Helper.header(help)));
        assertEquals(1, help.items.length);
        assertTrue(Helper.text(help.items[0]).startsWith("Build with the falling bricks"));
        Helper.press(-7);
        assertSame(main, Helper.waitForMenu(29));
    }
}
