/*
 * Pauses and resumes the midlet at the main menu, then checks that the canvas is current again and
 * that -2 still moves the same menu's focus. Last, it destroys the midlet and checks that every
 * slot of Cleanup's players array is null.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LifecycleTest
{
    @Test
    public void pauseAndResumeKeepTheMenuAndDestroyReleasesTheSounds() throws Exception
    {
        MenuScreen menu = Helper.toMainMenu();
        Helper.midlet.pauseApp();
        assertTrue(Display.paused);
        Helper.midlet.startApp();
        assertFalse(Display.paused);
        assertTrue(javax.microedition.lcdui.Display.getDisplay(Helper.midlet).getCurrent() instanceof Display);
        Helper.press(-2);
        assertSame(menu, Display.current);
        assertEquals(1, menu.focusIndex);
        Object[] players = (Object[]) Helper.field(Cleanup.class, "players");
        assertNotNull(players[15]);
        Helper.midlet.destroyApp(true);
        for (int i = 0; i < players.length; i++) {
            assertNull(players[i]);
        }
    }
}
