import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sheet of equal frames in one image row, with its animations.
// File layout: short frame width, short frame height, byte animation count,
// per animation: byte n, n frame numbers, byte x offset, byte y offset; then the PNG.
public final class SpriteSheet
{
    // Image width, image height, frame width, frame height.
    public short[] sizes = new short[4];
    // Frame numbers (1-based) of each animation.
    public byte[][] frames;
    // Drawing offset of each animation.
    public byte[][] offsets;
    private Image image;

    // Read a sheet from entry 'index' of 'data', or from the resource 'path' when data is null.
    public static SpriteSheet load(String path, byte[][] data, int index) throws IOException
    {
        InputStream in = data != null ? new ByteArrayInputStream(data[index])
            : SpriteSheet.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        DataInputStream din = new DataInputStream(in);
        SpriteSheet sheet = new SpriteSheet();
        sheet.sizes[2] = din.readShort();
        sheet.sizes[3] = din.readShort();
        int anims = din.readByte();
        sheet.frames = new byte[anims][];
        sheet.offsets = new byte[anims][2];
        for (int a = 0; a < anims; a++) {
            sheet.frames[a] = new byte[din.readByte()];
            din.readFully(sheet.frames[a]);
            din.readFully(sheet.offsets[a]);
        }
        sheet.image = Image.createImage(din);
        din.close();
        sheet.sizes[0] = (short) sheet.image.getWidth();
        sheet.sizes[1] = (short) sheet.image.getHeight();
        if (anims == 0) {
            // One animation per frame.
            int count = sheet.sizes[0] / sheet.sizes[2];
            sheet.frames = new byte[count][1];
            sheet.offsets = new byte[count][2];
            for (int f = 0; f < count; f++) {
                sheet.frames[f][0] = (byte) (f + 1);
            }
        }
        return sheet;
    }

    // Draw frame number 'frame' (1-based), turned by 'transform', with its top left corner at x, y.
    public void draw(Graphics g, int x, int y, int frame, int transform)
    {
        int w = sizes[2];
        int sx = (frame - 1) * w;
        if (image == null || frame < 1 || sx + w > sizes[0]) {
            return;
        }
        g.drawRegion(image, sx, 0, w, sizes[3], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
