import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A picture shown as a screen or inside a menu item: the whole image, or one of a row of
// square icons when 'icon' is set.
public final class TextBox extends Sprite
{
    // Icon number (1-based); 0 shows the whole image.
    public int icon;
    private final Image image;

    public TextBox(Image image)
    {
        this.image = image;
    }

    public int getHitWidth()
    {
        // Icons are square, as wide as the image is high.
        return icon > 0 ? image.getHeight() : image.getWidth();
    }

    public int getHitHeight()
    {
        return image.getHeight();
    }

    // Shown by itself: end on a key when flag 32 is set.
    public void update()
    {
        if (hasFlags(32) && Display.pollKeys() != 0) {
            setFlag(1, true);
        }
    }

    public void render(Graphics g)
    {
        renderAt(g, x, y);
    }

    public void renderAt(Graphics g, int sx, int sy)
    {
        int w = getHitWidth();
        // Icon n starts at x = (n - 1) * height; e.g. with 16-high icons, icon 3 starts at 32.
        g.drawRegion(image, icon > 0 ? (icon - 1) * w : 0, 0, w, image.getHeight(), 0, sx, sy,
            Graphics.TOP | Graphics.LEFT);
    }
}
