/*
 * Asks to quit twice from the main menu. Answering 19 keeps the same menu with settings[0] saved
 * as 1. Answering 18 ends the midlet's thread within 8 s, clears Display.current and saves
 * settings[0] as 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest
{
    @Test
    public void noStaysYesEndsTheGameAndSavesSettings() throws Exception
    {
        MenuScreen main = Helper.toMainMenu();
        Helper.choose(3);
        Helper.waitForMenu(18, 19);
        Helper.choose(19);
        assertSame(main, Helper.waitForMenu(29));
        int[] saved = new int[5];
        assertTrue(Engine.readInts("settings", saved));
        assertEquals(1, saved[0]);

        Helper.choose(3);
        Helper.choose(18);
        Thread thread = Helper.thread();
        thread.join(8000);
        assertFalse(thread.isAlive());
        assertNull(Display.current);
        assertTrue(Engine.readInts("settings", saved));
        assertEquals(0, saved[0]);
    }
}
