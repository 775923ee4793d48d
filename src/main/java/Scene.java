import javax.microedition.lcdui.Graphics;

// The logo: a row of bricks drops onto a line, rests a moment and the screen ends by itself.
public final class Scene extends Sprite
{
    private int limit;
    private int fall;
    private int rest;

    public void reset()
    {
        fall = 0;
        rest = 0;
    }

    // The line the bricks land on.
    public void setLimit(int y)
    {
        limit = y;
    }

    public void update()
    {
        fall += 12;
        if (fall > limit + 48 && ++rest > 15) {
            setFlag(1, true);
        }
    }

    public void render(Graphics g)
    {
        SpriteSheet sheet = GameState.bricksSheet;
        int w = sheet.sizes[2];
        for (int i = 0; i < 4; i++) {
            int y = Math.min(fall - i * 16, limit);
            sheet.draw(g, Display.centerX + (i - 2) * w, y - sheet.sizes[3], 3 + 3 * i, 0);
        }
    }
}
