import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void downMovesUpWrapsToQuitRightSoftKeyAsksToQuit() throws Exception
    {
        MenuScreen menu = Helper.toMainMenu();
        assertEquals(0, menu.focusIndex);
        Helper.press(-2);
        assertEquals(1, menu.focusIndex);
        Helper.press(-1);
        Helper.press(-1);
        assertEquals(menu.items.length - 1, menu.focusIndex);
        assertEquals(3, menu.items[menu.focusIndex].kind);
        Helper.press(-7);
        MenuScreen ask = Helper.waitForMenu(18, 19);
        assertEquals("Quit the game?", Helper.text(ask.items[0]));
        Helper.choose(19);
        assertSame(menu, Helper.waitForMenu(29));
    }
}
