import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest
{
    @Test
    public void firstRunPicksLanguageAsksSoundAndReachesMainMenu() throws Exception
    {
        Helper.start();
        MenuScreen pick = Helper.waitForMenu(1);
        assertEquals(2, Progress.slotCount);
        assertEquals(-1, Engine.findSlot(3));
        Helper.press(-2);
        Helper.press(-5);
        Helper.choose(18);
        Helper.waitFor(MenuItem.class);
        assertEquals(0, Engine.slots[0]);
        Helper.press(-5);
        MenuScreen menu = Helper.waitForMenu(29);
        assertEquals(1, Progress.currentSlot());
        int[] saved = new int[5];
        assertTrue(Engine.readInts("settings", saved));
        assertEquals(1, saved[3]);
        assertEquals(46, menu.items[6].kind);
    }
}
