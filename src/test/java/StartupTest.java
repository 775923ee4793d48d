/*
 * Follows a first run with no language saved (setting 3 at -1): the language list, a move to the
 * second language, and answer 18 to the sound question, which leaves settings[0] at 0. It then
 * reaches the main menu, whose seventh item is kind 46. Last, it paints one frame into an
 * offscreen image while an error shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest
{
    @Test
    public void firstRunPicksLanguageAsksSoundAndReachesMainMenu() throws Exception
    {
        Helper.start();
        MenuScreen pick = Helper.waitForMenu(1);
        assertEquals(2, Progress.languageCount);
        assertEquals(-1, Engine.getSetting(3));
        Helper.press(-2);
        Helper.press(-5);
        Helper.choose(18);
        Helper.waitFor(MenuItem.class);
        assertEquals(0, Engine.settings[0]);
        Helper.press(-5);
        MenuScreen menu = Helper.waitForMenu(29);
        assertEquals(1, Progress.currentLanguage());
        int[] saved = new int[5];
        assertTrue(Engine.readInts("settings", saved));
        assertEquals(1, saved[3]);
        assertEquals(46, menu.items[6].kind);

        // An error shows for a while, then the screen paints the menu again.
        Display.showError("java.io.IOException");
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(Display.width, Display.height);
        ((Display) javax.microedition.lcdui.Display.getDisplay(Helper.midlet).getCurrent()).paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 0, Display.height - 1, 1, 1);
        // Only the low 24 bits are compared, so the alpha that getRGB returns is ignored; the
        // pixel checked is the bottom-left one.
        assertEquals(0, pixel[0] & 0xFFFFFF);
    }
}
