import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Starts the game on MicroEmulator's phone, without a window, and plays it with keys.
final class Helper
{
    /**
     * Set by start(); press() and thread() read it, so start() must run first in each test.
     */
    static Main midlet;
    // The last link handed to the phone.
    static String request;

    // Start Main with the suite's properties and a record store in memory.
    static Main start() throws Exception
    {
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return Helper.class.getResourceAsStream(n); }
            // Answering false tells the MIDlet it need not exit before the link is served, so its
            // thread can keep running.
            public boolean platformRequest(String u) { request = u; return false; } };
        Common common = new Common(ctx);
        // toURI turns an encoded resource URL into a plain file path, so the properties file is
        // found even when its path holds spaces.
        String jad = new java.io.File(Helper.class.getResource("/bricks.jad").toURI()).getPath();
        // A record store in memory keeps saved settings off the disk.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--propertiesjad", jad, "--rms", "memory", "--usesystemclassloader",
            "Main"})),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    // Press and let go a key (MIDP key code), then let two frames pass.
    static void press(int keyCode) throws Exception
    {
        // The game's own canvas gets the key codes directly; any other current displayable fails
        // the cast.
        Display canvas = (Display) javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // Two frames of 80 ms each, so the next assertion sees the state after the key.
        Thread.sleep(160);
    }

    // Wait up to 8 s for the current screen to be of a class.
    static Sprite waitFor(Class screen) throws Exception
    {
        // 160 tries of 50 ms give the 8 s limit.
        for (int i = 0; i < 160; i++) {
            if (screen.isInstance(Display.current)) {
                return Display.current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + screen.getName() + " but " + Display.current);
    }

    // Wait for a running menu (neither done nor closing) that holds items of all 'kinds'.
    static MenuScreen waitForMenu(int... kinds) throws Exception
    {
        for (int i = 0; i < 160; i++) {
            Sprite s = Display.current;
            // Both flag bits must be clear, or the menu still ignores or drops keys.
            boolean found = s instanceof MenuScreen && (s.flags & (1 | 2097152)) == 0;
            // With no kinds given, any running menu matches.
            for (int k = 0; found && k < kinds.length; k++) {
                found = find((MenuScreen) s, kinds[k]) >= 0;
            }
            if (found) {
                return (MenuScreen) s;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no menu with " + Arrays.toString(kinds));
    }

    static int find(MenuScreen menu, int kind)
    {
        for (int i = 0; i < menu.items.length; i++) {
            // Null slots are skipped and the first match wins.
            if (menu.items[i] != null && menu.items[i].kind == kind) {
                return i;
            }
        }
        return -1;
    }

    // Move the focus of the menu to the item of 'kind' and choose it.
    static void choose(int kind) throws Exception
    {
        MenuScreen menu = waitForMenu(kind);
        // Focus only ever moves with -2; after one pass over the list plus one step the item is
        // taken as unreachable, so the loop cannot spin forever.
        for (int i = 0; menu.focusIndex != find(menu, kind); i++) {
            if (i > menu.items.length) {
                throw new AssertionError("cannot focus " + kind);
            }
            press(-2);
        }
        // The -5 key chooses the focused item; callers then wait for the screen it opens.
        press(-5);
    }

    // The text an item shows, blanks as spaces.
    static String text(MenuItem item) throws Exception
    {
        // Zero characters stand for blanks in the stored text.
        return String.valueOf(field(item, "text")).replace((char) 0, ' ');
    }

    static MenuItem header(MenuScreen menu) throws Exception
    {
        return (MenuItem) field(menu, "headerItem");
    }

    // The thread that runs Main.
    static Thread thread() throws Exception
    {
        return (Thread) field(midlet, "thread");
    }

    // A private field of an object, or a static one of a class.
    static Object field(Object o, String name) throws Exception
    {
        // Only fields declared on that exact class are found, not inherited ones.
        java.lang.reflect.Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        // For a static field the argument is ignored, so passing the Class works.
        return f.get(o);
    }

    // From a fresh start to the main menu: the first language, sound off.
    static MenuScreen toMainMenu() throws Exception
    {
        start();
        // Kind 0 picks the first language, and kind 18 answers the sound question, leaving
        // settings[0] at 0.
        choose(0);
        choose(18);
        // A single item screen comes next and waits for one key before the main menu.
        waitFor(MenuItem.class);
        press(-5);
        return waitForMenu(29);
    }
}
