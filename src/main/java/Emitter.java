import javax.microedition.lcdui.Graphics;

// A pool of particles drawn from a sheet. Speeds are in 8:8 units a frame,
// the fall (gravity, set by setState) in 1/16 of that.
public final class Emitter extends Actor
{
    // Speed kept each frame, /256; 0 keeps it all.
    public int speedKept;
    // Particles made by one spawn.
    public int perSpawn = 1;
    // Frames to pick from; 0 for the whole sheet.
    public int frameCount;
    /**
     * When set, particle positions are relative to the emitter; otherwise they are world
     * positions.
     */
    private boolean relative;
    private int next;
    private int[] px = new int[0];
    private int[] py;
    private int[] pvx;
    private int[] pvy;
    private int[] life;
    private int[] frame;

    public void setCount(int n)
    {
        // All particles are dropped; until the first call, spawn makes nothing.
        px = new int[n];
        py = new int[n];
        pvx = new int[n];
        pvy = new int[n];
        life = new int[n];
        frame = new int[n];
    }

    public void setState(int fall)
    {
        gravity = fall;
    }

    // Place the emitter; when 'relative' its particles move with it.
    public void emitAt(int ex, int ey, boolean relative)
    {
        setPosition(ex, ey);
        this.relative = relative;
    }

    // Make particles at x, y; they last 'steps' times 8 frames.
    public void spawn(int sx, int sy, int vx, int vy, int steps, int variant)
    {
        // An empty pool makes no particle and avoids the modulo by zero below.
        for (int i = 0; i < perSpawn && px.length > 0; i++) {
            int n = next;
            // A ring: once it is full, the oldest slot is reused.
            next = (next + 1) % px.length;
            // The first particle sits at x itself; the others spread up to 64 units to either
            // side.
            px[n] = sx + (i == 0 ? 0 : Sprite.randomRange(-64, 64));
            py[n] = sy;
            // Speeds are stored in 1/16 units so that the fall adds at its own scale.
            pvx[n] = vx << 4;
            pvy[n] = vy << 4;
            // For example, steps 2 gives 16 frames.
            life[n] = steps << 3;
            frame[n] = variant;
        }
    }

    // Make 'count' still particles along the line from x0, y0 to x1, y1.
    public void spawnBetween(int x0, int y0, int x1, int y1, int count, int steps)
    {
        for (int i = 0; i < count; i++) {
            // Point i lies i/count of the way along, so the last one stops short of x1, y1; count
            // 0 makes nothing. i also picks the frame.
            spawn(x0 + (x1 - x0) * i / count, y0 + (y1 - y0) * i / count, 0, 0, steps, i);
        }
    }

    // Throw the game's actors near x, y away from it.
    public void burst(int bx, int by, int force, int reach)
    {
        setPosition(bx, by);
        Actor[] actors = GameState.actors;
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            int dx = a.x - bx;
            int dy = a.y - by;
            // Squared distance is compared with reach squared, so no root is needed; knockback
            // receives the squared distance.
            int d2 = dx * dx + dy * dy;
            if (a.active && d2 < reach * reach) {
                a.knockback(d2, reach, this);
            }
        }
    }

    public void advance()
    {
        // speedKept 240 keeps 240/256 of the speed each frame, so 160 becomes 150.
        int keep = speedKept == 0 ? 256 : speedKept;
        for (int i = 0; i < px.length; i++) {
            if (life[i] > 0) {
                life[i]--;
                // The particle moves with the old speed, then the fall is added, then both speeds
                // are damped.
                px[i] += pvx[i] >> 4;
                py[i] += pvy[i] >> 4;
                pvy[i] += gravity;
                pvx[i] = pvx[i] * keep >> 8;
                pvy[i] = pvy[i] * keep >> 8;
            }
        }
    }

    // End the particles that left the screen.
    public void prune()
    {
        for (int i = 0; i < px.length; i++) {
            int sx = Display.toScreenX(px[i] + (relative ? x : 0));
            int sy = Display.toScreenY(py[i] + (relative ? y : 0));
            // Off screen means more than a screen height above or below, or more than 16 px past a
            // side.
            if (sy > Display.height || sy < -Display.height || sx < -16 || sx > Display.width + 16) {
                life[i] = 0;
            }
        }
    }

    public void paint(Graphics g, boolean bg)
    {
        if (!visible || spriteSet == null) {
            return;
        }
        int frames = frameCount > 0 ? frameCount : spriteSet.sizes[0] / spriteSet.sizes[2];
        for (int i = 0; i < px.length; i++) {
            if (life[i] > 0) {
                // Frames are 1-based: the variant's low byte modulo the frame count, plus 1.
                spriteSet.draw(g, Display.toScreenX(px[i] + (relative ? x : 0)),
                    Display.toScreenY(py[i] + (relative ? y : 0)), 1 + (frame[i] & 0xFF) % frames, 0);
            }
        }
    }
}
