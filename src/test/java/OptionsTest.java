/*
 * Opens options with item 4, where pressing -5 on the focused first item flips settings[0] from 0
 * to 1 and back. Items 3 and then 1 switch to the second language, saved in slot 3 of the settings
 * record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void soundTogglesLanguageSwitchesAndResetKeepsLanguage() throws Exception
    {
        Helper.toMainMenu();
        Helper.choose(4);
        MenuScreen options = Helper.waitForMenu(0, 3, 4);
        assertEquals(0, options.focusIndex);
        assertEquals(0, Engine.settings[0]);
        Helper.press(-5);
        assertEquals(1, Engine.settings[0]);
        Helper.press(-5);
        assertEquals(0, Engine.settings[0]);

        Helper.choose(3);
        assertEquals(0, Helper.waitForMenu(0, 1).focusIndex);
        Helper.choose(1);
        assertSame(options, Helper.waitForMenu(0, 3, 4));
        assertEquals(1, Progress.currentLanguage());
        assertEquals("Optionen", Helper.text(Helper.header(options)));
        int[] saved = new int[5];
        assertTrue(Engine.readInts("settings", saved));
        assertEquals(1, saved[3]);

        Helper.choose(4);
        Helper.waitForMenu(18, 19);
        Helper.choose(18);
        Helper.waitForMenu(0, 3, 4);
        // Reset, confirmed with 18, sets sound back to 1 but keeps the language in slot 3.
        assertEquals(1, Engine.settings[0]);
        assertEquals(1, Engine.settings[3]);
        assertEquals(1, Progress.currentLanguage());
        Helper.press(-7);
        Helper.waitForMenu(29);
    }
}
