import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Super class to all display objects.
public class Sprite
{
    public int flags = 0;
    // Position, 8:8 fixed point.
    public int x = 0;
    public int y = 0;
    /**
     * One Random shared by all sprites.
     */
    public static Random random = new Random();
    /**
     * getColor, getWidth and getHeight return these shared values, the same for every sprite.
     */
    public static int color = 0x00FFFFFF;
    public static int width = 0;
    public static int height = 0;
    public static GameState game = null;

    // Divisor of the cubic curve, its raw value at 256.
    private static int scale = 256;
    static{
        // The field initialiser runs first, so this call divides by 256: 5632 / 256 = 22. From
        // then on approxSin(256) returns 256. The block must stay after the declaration.
        scale = Sprite.approxSin(256);
    }

    // Update internal state
    public void update()
    {
    }

    // Render to the canvas.
    public void render(Graphics b)
    {
        renderAt(b, Display.toScreenX(x), Display.toScreenY(y));
    }

    // Render at the given screen position.
    public void renderAt(Graphics b, int sx, int sy)
    {
        // Not implemented
    }

    // Render an overlay.
    public void renderOverlay(Graphics g)
    {
        // Not implemented
    }

    public int getColor()
    {
        return Sprite.color;
    }

    public final int getWidth()
    {
        return Sprite.width;
    }

    public final int getHeight()
    {
        return Sprite.height;
    }

    // Check if the sprite has all of the given flags set. Will return true when no flags are given.
    public final boolean hasFlags(int f)
    {
        // An f of 0 always gives true.
        if ((flags & f) == f) {
            return true;
        }
        return false;
    }

    // Check if the sprite has all of the given flags set, but none of the flags to exclude.
    public final boolean hasFlagsAndNot(int fi, int fe)
    {
        if ((flags & fi) == fi && (flags & fe) == 0) {
            return true;
        }
        return false;
    }

    // Check if any of the given flags is set.
    public final boolean anyFlag(int f)
    {
        if ((flags & f) != 0) {
            return true;
        }
        return false;
    }

    // Toggle a flag. Returns true if set.
    public final boolean toggleFlag(int f)
    {
        flags ^= f;
        // True if any bit of f is set after toggling.
        if ((flags & f) != 0) {
            return true;
        }
        return false;
    }

    // Set or clear a flag depending on value.
    public final void setFlag(int flag, boolean value)
    {
        if (value) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    // Set and clear flag specified as bitmasks.
    public final void setAndClearFlags(int set, int unset)
    {
        flags |= set;
        flags &= ~unset;
    }

    public void clearFlags()
    {
        flags = 0;
    }

    // Handle an event by playing the given sub type as a sound.
    public void handleEvent(int id, int type, int subType)
    {
        Display.playSound(subType);
    }

    // Get the X position of the middle of the sprite.
    public final int getCenterX()
    {
        return x + (getFixedWidth() >> 1);
    }

    // Get the Y position of the middle of the sprite.
    public final int getCenterY()
    {
        return y + (getFixedHeight() >> 1);
    }

    // Get width in pixels
    public int getHitWidth()
    {
        return 0;
    }

    // Get height in pixels
    public int getHitHeight()
    {
        return 0;
    }

    // Get 8:8 fixed height
    public int getFixedHeight()
    {
        return intToFixed(getHitHeight());
    }

    // Get 8:8 fixed width
    public int getFixedWidth()
    {
        return intToFixed(getHitWidth());
    }

    // Set the position of the sprite.
    public final void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
    }

    // Shift the 8th bit of a fixed-point number to integer form (truncating)
    public static final int fixedToInt(int fixed)
    {
        // Arithmetic shift floors: -128 (-0.5) gives -1.
        return fixed >> 8;
    }

    // Do the opposite of the above
    public static final int intToFixed(int i)
    {
        return i << 8;
    }

    // Get a random number within a range
    public static final int randomRange(int i, int j)
    {
        return mapToRange(random.nextInt(), i, j);
    }

    // Return a positive random number between a given range.
    public static final int mapToRange(int rand, int min, int max)
    {
        if (rand < 0) {
            rand = -rand;
        }
        // max is inclusive: (7, 2, 4) gives 7 % 3 + 2 = 3. max must be at least min.
        return (rand % (++max - min)) + min;
    }

    // Check if two boxes overlap
    public static final boolean overlaps(int x0, int y0, int x1, int y1, int i, int j, int k, int l)
    {
        boolean xOverlap;
        boolean yOverlap;

        // Strict tests: boxes that only touch do not overlap.
        if (x0 < k && x1 > i) {
            xOverlap = true;
        }
        else{
            return false;
        }
        if (y0 < l && y1 > j) {
            yOverlap = true;
        }
        else{
            return false;
        }
        return xOverlap && yOverlap;
    }

    // Square root function, returns 8:8 number
    public static final long sqrtFixed(long val)
    {
        // For val of 1 or more, val << 8 is at least 256 * sqrt(val); val 0 returns 0.
        long x = val << 8; // not below the root of val << 16
        for (int i = 0; i < 64 && x != 0; i++)
        {
            // Newton step on val << 16, until it stops going down
            long next = (x + (val << 16) / x) >> 1;
            // Newton from above only decreases. val 4 goes 1024, 640, 524, 512 and returns 512
            // (2.0).
            if (next >= x) break;
            x = next;
        }
        return x;
    }

    // Return a color lerped by alpha.
    public static final int blendColors(int c1, int c2, int alpha)
    {

        // alpha weights c1: 256 gives c1, 0 gives c2, 128 the midpoint. The top byte is dropped.
        int phi = 256 - alpha;
        return (((c1 >>> 16) & 0xff) * alpha + ((c2 >>> 16) & 0xff) * phi >>> 8) << 16 |
            (((c1 >>> 8) & 0xff) * alpha + ((c2 >>> 8) & 0xff) * phi >>> 8) << 8 |
            (((c1 & 0xff)) * alpha + ((c2 & 0xff)) * phi >>> 8);
    }

    // Return a color between to given colors, lerped by alpha. Expects an RGB color.
    public static final int lerpColor(int c, int cc, int a)
    {
        // Opposite weighting to blendColors: a of 0 gives c, 256 gives cc.
        if (a <= 0) {
            return c;
        }
        if (a >= 256) {
            return cc;
        }

        int red = (c & 0xff0000) >>> 16;
        int green = (c & 0xff00) >>> 8;
        int blue = c & 0xff;

        red += ((((cc & 0xff0000) >>> 16) - red) * a >>> 8);
        green += ((((cc & 0xff00) >>> 8) - green) * a >>> 8);
        blue += (((cc & 0xff)- blue) * a >>> 8);

        // >>> turns a negative step into a large positive one; the masks bring it back. 200 toward
        // 100 at a = 128 adds 16777166, masked to 150.
        red &= 0xff;
        green &= 0xff;
        blue &= 0xff;

        return (red << 16) | (green << 8) | (blue);
    }

    // Math

    // Evaluate a cubic curve using scaled integers.
    public static final int approxSin(int x)
    {
        // x * x is computed in int, so |x| above 46340 overflows before widening.
        long vi = x * x;
        // The curve keeps 256 at 256 and maps 128 to 125.
        long vx = (-42 * x * vi >> 16) + (64 * vi >> 8);
        return (int)(vx/scale);
    }

    // Apply the cubic curve twice, using scaled integers.
    public static final int approxCos(long x)
    {
        // Feeds the first result through the curve again; x is long here, so no int overflow.
        long vi = (x * x);
        long vx = ((-42*x*vi >> 16) + (64*vi >> 8)) / scale;
        vi = vx*vx;
        vx = ((-42*vx*vi >> 16) + (64*vi >> 8));
        return (int)(vx/scale);
    }

    // Return a boolean about collision between two given boxes.
    public static final boolean boxesOverlap(int[] box, int x, int y, int[] otherBox)
    {
        // Origin plus half extent ([4], [5]) gives each centre. Only box is offset by x and y, and
        // touching boxes count.
        int ax = box[0] + box[4] + x;
        int ai = otherBox[0] + otherBox[4];
        if (Math.abs(ai - ax) <= box[4] + otherBox[4]) {
            int ay = box[1] + box[5] + y;
            int oy = otherBox[1] + otherBox[5];
            if (Math.abs(oy - ay) <= box[5] + otherBox[5]) {
                return true;
            }
        }
        return false;
    }
}
