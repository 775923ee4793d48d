/*
 * Moves the main menu focus with -2 and -1; two presses up from item 1 wrap to the last item, of
 * kind 3. Key -7 asks to quit, and 19 keeps the menu. A hand-built menu of forty items then checks
 * that focus set at its end scrolls at once and pages up from there.
 */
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

        // A long list focused at its end at once pages up from there, not from the top.
        MenuItem[] items = new MenuItem[40];
        for (int i = 0; i < items.length; i++) {
            items[i] = new MenuItem();
            items[i].setup(29, 29, 9216);
        }
        MenuScreen list = new MenuScreen();
        list.open(items, null, -1, -1, 0, 0);
        list.setFocus(items.length - 1, false);
        assertTrue(list.scrollPos < 0);
        list.scrollPage(false);
        assertTrue(list.scrollOffsets[0] < 0);
    }
}
