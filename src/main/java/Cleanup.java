import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The music and sounds, by id. Silent while the sound setting is off.
public final class Cleanup
{
    /**
     * Seventeen slots, one per sound id; play uses only the id's low 16 bits, so the slot must
     * stay below 17.
     */
    private static final Player[] players = new Player[17];
    private static int playing = -1;

    // Bind sound 'id' to the tune of an archive, at a volume level.
    public static void bind(int id, Engine engine, int volume)
    {
        // Any player already in this slot is closed first; if a step below fails, the slot stays
        // empty and play of this id does nothing.
        drop(id, false);
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(engine.sound()), "audio/midi");
            p.realize();
            p.prefetch();
            // A device may offer no volume control; the tune then plays at its own level.
            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            players[id] = p;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stop what plays, then play sound 'id' 'loops' times: from its start, or from where it
    // stopped when 0x10000 is set. -1 only stops.
    public static void play(int id, int loops)
    {
        // Only one sound plays at a time; the playing one is stopped even when the sound setting
        // is off.
        if (playing >= 0) {
            try {
                players[playing].stop();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            playing = -1;
        }
        // Bit 0x10000 is a flag, not part of the slot.
        Player p = id < 0 ? null : players[id & 0xFFFF];
        if (p == null || Engine.settings[0] == 0) {
            return;
        }
        try {
            if ((id & 0x10000) == 0) {
                p.setMediaTime(0);
            }
            p.setLoopCount(loops);
            p.start();
            // Stored without the flag, so drop can match it by slot.
            playing = id & 0xFFFF;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Drop sound 'id' unless 'keep'.
    public static void drop(int id, boolean keep)
    {
        if (keep || players[id] == null) {
            return;
        }
        // Forget the playing slot so a later play does not stop a closed player.
        if (playing == id) {
            playing = -1;
        }
        players[id].close();
        players[id] = null;
    }

    public static void clearAll()
    {
        for (int i = 0; i < players.length; i++) {
            drop(i, false);
        }
    }
}
