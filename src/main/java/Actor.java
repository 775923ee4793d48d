import javax.microedition.lcdui.Graphics;

// A world object in 8:8 units (256 = 48 px). x, y is the bottom right corner of its box,
// hitRight, hitBottom the opposite corner.
public class Actor extends Sprite
{
    // 1 Player, 2 Entity, 4 BlockField
    public int kind;
    public int type;
    public boolean active;
    public boolean visible;
    public int velX;
    public int velY;
    public int gravity;
    // 256 gravity, 0x200 damping, 4 collides with the field
    public int bits;
    public int contact;
    public boolean grounded;
    public int timer;
    public Actor carrier;
    public Actor pushTarget;
    public int pushOffset;
    public Actor heldBy;
    public Actor owner;
    public int spawnX;
    public int spawnY;
    public boolean dirty;
    public int frameX;
    public int frameY;
    public int drawX;
    public int drawY;
    // Top left of the box on the screen.
    public int screenX;
    public int screenY;
    // [2] width, [3] reach up from y, [4] reach left from x, [5] half height.
    public int[] sizes = new int[6];
    // From x, y: [0] left, [1] top, [2] and [3] their distances, [4] half width, [5] half height.
    public int[] hitBox = new int[6];
    // Where the actor stood when last updated.
    public int anchorX;
    public int anchorY;
    public int hitRight;
    public int hitBottom;
    // Share of the speed kept by a bounce, /256.
    public int bounce;
    public int opacity = 256;
    public int sparkKind;
    protected SpriteSheet spriteSet;

    // Work out where the actor is on the screen.
    public void update()
    {
        corner();
        screenX = Display.toScreenX(hitRight);
        screenY = Display.toScreenY(hitBottom);
        drawX = screenX + frameX;
        drawY = screenY + frameY;
        anchorX = x;
        anchorY = y;
    }

    // Drawn by the kinds that have a picture.
    public void paint(Graphics g, boolean bg)
    {
    }

    public void setType(int t)
    {
        type = t;
    }

    // Take a sheet's frame size as the box, anchored at its bottom right.
    public void setSpriteSet(SpriteSheet sheet, int anim, boolean keepAnim)
    {
        spriteSet = sheet;
        anchorX = sheet.sizes[2] * 256 / 48;
        anchorY = sheet.sizes[3] * 256 / 48;
        setHitBox(0, 0, anchorX, anchorY, true);
    }

    // A box w x h at ox, oy from x, y, or from the anchor point when 'anchored'.
    public void setHitBox(int ox, int oy, int w, int h, boolean anchored)
    {
        hitBox[0] = anchored ? ox - anchorX : ox;
        hitBox[1] = anchored ? oy - anchorY : oy;
        hitBox[2] = -hitBox[0];
        hitBox[3] = -hitBox[1];
        hitBox[4] = w >> 1;
        hitBox[5] = h >> 1;
        sizes[2] = w;
        sizes[3] = hitBox[3];
        sizes[4] = hitBox[2];
        sizes[5] = h >> 1;
    }

    public boolean collidesWith(Actor other)
    {
        return intersects(other);
    }

    public final boolean intersects(Actor other)
    {
        corner();
        other.corner();
        return overlaps(hitRight, hitBottom, hitRight + 2 * hitBox[4], hitBottom + 2 * hitBox[5],
            other.hitRight, other.hitBottom, other.hitRight + 2 * other.hitBox[4], other.hitBottom + 2 * other.hitBox[5]);
    }

    // Work out the corner opposite x, y.
    private void corner()
    {
        hitRight = x + hitBox[0];
        hitBottom = y + hitBox[1];
    }

    // Mask 0x20: collide with the bricks of the field and its floor; true on contact.
    public boolean collidesWithMask(int mask)
    {
        BlockField field = GameState.field;
        if ((mask & 0x20) == 0 || field == null) {
            return false;
        }
        if (y >= field.y) {
            y = field.y;
            velY = 0;
            grounded = true;
            return true;
        }
        return field.resolveCollision(this);
    }

    public void setPosition(int newX, int newY, boolean stop)
    {
        setPosition(newX, newY);
        if (stop) {
            velX = 0;
            velY = 0;
        }
    }

    public void pushBy(Actor by, int dx, int dy)
    {
        x += dx;
        y += dy;
    }

    // Thrown away from 'other', 'force' the square of the distance, within 'reach'.
    public void knockback(int force, int reach, Actor other)
    {
    }

    public void respawn()
    {
    }

    public void setState(int state)
    {
    }
}
