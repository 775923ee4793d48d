import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// A resource archive (sheets, images, a tune) and the settings kept in a record store.
// Archive layout: byte count, then per entry: byte type (0 sheet, 1 image, 2 sound), int length, bytes.
public final class Engine
{
    // Settings: [0] sound on, [3] chosen language (-1 until one is picked).
    public static int[] settings = {1, 0, 0, -1, 0};
    // Where each Options entry is listed: 1 main menu, 2 in-game menu.
    public static final int[] settingMenus = {3, 0, 0, 1, 1};
    // Text ids of a toggle's values, indexed by the setting; null for a plain entry.
    public static final int[][] settingValues = {{6, 7}, null, null, null, null};
    // Text id of each entry.
    public static final int[] settingNames = {5, 0, 0, 8, 9};

    /**
     * Record store name; the settings ints form its first record.
     */
    private static final String SETTINGS = "settings";

    private byte[][] entries;
    private byte[] types;

    // Open the archive at 'path'.
    public static Engine load(String path, byte[][] data, boolean cached, int lang) throws IOException
    {
        InputStream in = Engine.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        DataInputStream din = new DataInputStream(in);
        Engine engine = new Engine();
        // The count is read as a signed byte.
        int count = din.readByte();
        engine.entries = new byte[count][];
        engine.types = new byte[count];
        for (int i = 0; i < count; i++) {
            engine.types[i] = din.readByte();
            engine.entries[i] = new byte[din.readInt()];
            // readFully throws EOFException on a short archive, so load never returns a partly
            // read one.
            din.readFully(engine.entries[i]);
        }
        // This also closes the resource stream.
        din.close();
        return engine;
    }

    // Read the sheets of entries first..last into 'out'.
    public void loadSprites(int last, int first, SpriteSheet[] out) throws IOException
    {
        // The order is last, then first; both ends are included, and entry i lands in out[i].
        for (int i = first; i <= last; i++) {
            out[i] = SpriteSheet.load(null, entries, i);
        }
    }

    public Image getImage(int index)
    {
        return Image.createImage(entries[index], 0, entries[index].length);
    }

    // The archive's tune.
    public byte[] sound()
    {
        for (int i = 0; i < types.length; i++) {
            // Only the first sound entry is used; null when the archive has none.
            if (types[i] == 2) {
                return entries[i];
            }
        }
        return null;
    }

    // Read the saved settings.
    public static void init(int splitY)
    {
        readInts(SETTINGS, settings);
    }

    // The saved value of setting i (-1 for a language not picked yet).
    public static int getSetting(int i)
    {
        return settings[i];
    }

    // Put back the default settings, keeping the language 'lang'.
    public static int resetSettings(int lang)
    {
        settings = new int[] {1, 0, 0, lang, 0};
        // The defaults are stored at once.
        writeInts(SETTINGS, settings);
        return lang;
    }

    public static void setSetting(int i, int value, int unused, boolean store, boolean now)
    {
        settings[i] = value;
        // Without 'store' the change lives only in memory until a later write or shutdown.
        if (store) {
            writeInts(SETTINGS, settings);
        }
    }

    public static void shutdown()
    {
        writeInts(SETTINGS, settings);
    }

    // Fill 'into' from the first record of a record store; false when there is none.
    public static boolean readInts(String store, int[] into)
    {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // Record ids start at 1, so record 1 is the first one ever added.
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            if (data == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Reads as many ints as both hold: a shorter record leaves the rest of 'into' as it
            // was, and the extra ints of a longer one are ignored.
            for (int i = 0; i < into.length && in.available() >= 4; i++) {
                into[i] = in.readInt();
            }
            // True even when only part of 'into' was filled.
            return true;
        }
        catch (Exception e) {
            // Any error counts as no record, though 'into' may already be partly filled.
            e.printStackTrace();
            return false;
        }
    }

    // Keep 'values' as the first record of a record store.
    public static void writeInts(String store, int[] values)
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // The first addRecord in an empty store gets id 1, so later writes replace that
            // record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            }
            else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            // Failures are printed, not thrown, so callers cannot tell that a write failed.
            e.printStackTrace();
        }
    }
}
