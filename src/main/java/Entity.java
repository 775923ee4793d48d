import javax.microedition.lcdui.Graphics;

// A still object; type 2 is a checkpoint: data[1], data[2] the place it keeps.
public final class Entity extends Actor
{
    // [0] 0 once pushed, [1] x, [2] y
    public int[] data = new int[3];

    public Entity()
    {
        kind = 2;
    }

    // Settle back after a push.
    public void update()
    {
        if (y < spawnY) {
            y = Math.min(spawnY, y + 8);
        }
        super.update();
    }

    public void paint(Graphics g, boolean bg)
    {
        if (active && visible) {
            spriteSet.draw(g, drawX, drawY, 1, 0);
        }
    }
}
