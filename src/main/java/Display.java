/*
 * Runs the game's single full-screen canvas. push() drives any Sprite frame by frame: it hands
 * over the keys gathered by keyPressed, shakes the view, calls update(), repaints, and then
 * restores the sprite it interrupted. Key presses become bit masks. pollKeys() returns the keys
 * pressed since the previous frame, and held keeps the keys still down. Screen size, bars and the
 * clip box live in static fields that measure(), resetLayout() and clipTo() keep current, and
 * toScreenX/Y turn 8:8 world positions into pixels. attach() must run first, because the other
 * calls use the canvas or MIDlet it stores.
 */
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

// The one full-screen Canvas, the frame loop, the keys and the screen figures.
public final class Display extends Canvas
{
    public static int width;
    public static int height;
    public static int centerX;
    public static int areaLeft;
    public static int areaTop;
    public static int topBar;
    public static int bottom;
    public static int bottomBar;
    // Where items may be painted.
    public static int clipTop;
    public static int clipBottom;
    public static int clipLeft;
    public static int clipRight;
    // Changes when the screen must be laid out again.
    public static int stamp;
    public static int frame;
    public static int pointerX;
    public static int pointerY;
    public static int colorSet;
    // 0: no more games; 1: more games, an entry without a second link hidden.
    public static int mode;
    public static int titleLimit;
    // Keys held down, as pollKeys() bits.
    public static int held;
    public static boolean paused;
    public static MIDlet midlet;
    /**
     * The sprite that push() is running and paint() draws; while null, paint() shows the
     * background colour or the loading bar instead.
     */
    public static Sprite current;
    public static Sprite menuItem;
    public static SpriteSheet fontSheet;
    // Icons of 'won' (2) and 'not won' (1), square, side by side.
    public static Image achievementIcons;
    // More games: the picture, the visit link and the download link of each.
    public static int[] games = new int[0];
    public static String[] visitLinks;
    public static String[] downloadLinks;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private static Display canvas;
    private static int background;
    /**
     * Bits of the keys pressed since the last frame; push() moves them into keys and clears them,
     * so each press is reported in one frame only.
     */
    private static int pending;
    private static int keys;
    /**
     * Shake strength in world units; push() turns it into a random pixel offset and shrinks it by
     * a quarter each frame.
     */
    private static int shakePower;
    private static int shakeX;
    private static int shakeY;
    private static int progressY;
    private static int progress;
    /**
     * Action of the left and right soft label; -1 hides a label, and paint() draws the bar when
     * either one is set.
     */
    private static final int[] softLabels = {-1, -1};
    private static String error;

    private Display()
    {
        setFullScreenMode(true);
    }

    /**
     * Later calls skip the one-time setup but still clear the pause, show the canvas again and
     * re-measure it, so the call fits both start and resume.
     */
    public static void attach(MIDlet m)
    {
        midlet = m;
        if (canvas == null) {
            canvas = new Display();
            readGames();
            int side = font.getHeight();
            fontSheet = new SpriteSheet();
            fontSheet.sizes[2] = (short) (font.charWidth('W') + 2);
            fontSheet.sizes[3] = (short) side;
            // The image has two cells side by side: a grey square inset 2 px in the left cell and
            // a gold square inset 1 px in the right cell.
            achievementIcons = Image.createImage(side * 2, side);
            Graphics g = achievementIcons.getGraphics();
            g.setColor(0x707070);
            g.fillRect(2, 2, side - 4, side - 4);
            g.setColor(0xF0C020);
            g.fillRect(side + 1, 1, side - 2, side - 2);
        }
        paused = false;
        restoreDisplay();
        measure();
    }

    private static void readGames()
    {
        int n = 0;
        // Counts MIDlet-More-1, MIDlet-More-2 and so on, stopping at the first absent property, so
        // a gap in the numbering hides every entry after it.
        while (midlet.getAppProperty("MIDlet-More-" + (n + 1)) != null) {
            n++;
        }
        if (n == 0) {
            return;
        }
        games = new int[n];
        visitLinks = new String[n];
        downloadLinks = new String[n];
        for (int i = 0; i < n; i++) {
            String entry = midlet.getAppProperty("MIDlet-More-" + (i + 1)).trim();
            // Splits at the first space: the part before is the visit link and the trimmed rest is
            // the download link; with no space the download link stays null.
            int space = entry.indexOf(' ');
            games[i] = i;
            visitLinks[i] = space < 0 ? entry : entry.substring(0, space);
            downloadLinks[i] = space < 0 ? null : entry.substring(space + 1).trim();
        }
        mode = 1;
        MenuScreen.menuKeys[6] = 46;
    }

    private static void measure()
    {
        // Sprite keeps its own copy of the screen size.
        Sprite.width = width = canvas.getWidth();
        Sprite.height = height = canvas.getHeight();
        centerX = width >> 1;
        bottom = height;
        bottomBar = font.getHeight() + 2;
        titleLimit = height;
        resetLayout();
        // Bumping stamp tells screens they must lay themselves out again.
        stamp++;
    }

    protected void sizeChanged(int w, int h)
    {
        measure();
    }

    public static void pause()
    {
        paused = true;
    }

    public static void restoreDisplay()
    {
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(canvas);
    }

    // Show a message on the screen for a while.
    public static void showError(String message)
    {
        // Blocks the calling thread for three seconds while paint() shows nothing but the message,
        // then clears it.
        error = message;
        canvas.repaint();
        canvas.serviceRepaints();
        sleep(3000);
        error = null;
    }

    public static void setProgressY(int y)
    {
        progressY = y;
    }

    // Show the loading bar filled to 'amount' of the screen height.
    public static void showProgress(int amount)
    {
        // paint() draws the bar progress * width / height pixels wide, so an amount equal to the
        // screen height fills it; e.g. 160 on a 240x320 screen gives 120 px.
        progress = amount;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static int getLang()
    {
        return Progress.currentLanguage();
    }

    public static void setDirty(boolean dirty)
    {
        if (dirty) {
            stamp++;
        }
    }

    // Drop the keys pressed while loading.
    public static void setBusy(boolean busy)
    {
        if (busy) {
            // Presses cleared here are never reported by the next pollKeys().
            pending = 0;
        }
    }

    public static void setColors(int index, int rgb)
    {
        background = rgb;
    }

    // Paint the screen in one colour between screens.
    public static void fillScreen(boolean busy, int rgb, int unused)
    {
        // With no current sprite, paint() shows only this colour, or the loading bar once progress
        // is above 0.
        current = null;
        background = rgb;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void setSoftLabel(int side, int action)
    {
        softLabels[side] = action;
    }

    // Place a sprite shown on its own: bit 1 centres it across, bit 2 down.
    public static void place(Sprite s, int align)
    {
        menuItem = s;
        // E.g. a 100 px wide sprite on a 240 px screen with bit 1 set gets x = 70.
        s.x = (align & 1) != 0 ? (width - s.getHitWidth()) >> 1 : 0;
        s.y = (align & 2) != 0 ? (height - s.getHitHeight()) >> 1 : 0;
    }

    // Run a sprite frame by frame until it sets 'doneFlag' or 'timeout' ms (when not 0) pass.
    public static void push(Sprite s, int frameMs, int doneFlag, int timeout)
    {
        // Saved so that a nested push() hands the screen back to the sprite below it when it
        // returns.
        Sprite outer = current;
        // The flag is cleared first, so a flag left set by an earlier run does not end this one at
        // once.
        s.setFlag(doneFlag, false);
        long start = System.currentTimeMillis();
        while (!s.hasFlags(doneFlag)) {
            long now = System.currentTimeMillis();
            if (timeout != 0 && now - start >= timeout) {
                break;
            }
            current = s;
            // Snapshot of the presses for this frame; presses that arrive during update() go to
            // the next frame.
            keys = pending;
            pending = 0;
            frame++;
            // Converts power to pixels; e.g. power 256 gives offsets within ±48 px, then the power
            // decays to 192, 144, and so on.
            int p = shakePower * 48 >> 8;
            shakeX = p > 0 ? Sprite.randomRange(-p, p) : 0;
            shakeY = p > 0 ? Sprite.randomRange(-p, p) : 0;
            shakePower = shakePower * 3 >> 2;
            s.update();
            // Set again because update() may run nested screens or call fillScreen(), which change
            // current.
            current = s;
            canvas.repaint();
            canvas.serviceRepaints();
            // Sleeps for the rest of the frame; a frame that ran over still sleeps 1 ms through
            // sleep().
            sleep(frameMs - (System.currentTimeMillis() - now));
        }
        current = outer;
    }

    private static void sleep(long ms)
    {
        try {
            Thread.sleep(ms > 0 ? ms : 1);
        }
        catch (InterruptedException e) {
        }
    }

    // The keys newly pressed this frame.
    public static int pollKeys()
    {
        return keys;
    }

    private int mask(int keyCode)
    {
        // Key codes -6 and -7 give 0x200 and 0x400, the bits GameState.update() treats as a
        // request to pause.
        if (keyCode == -6) {
            return 0x200;
        }
        if (keyCode == -7) {
            return 0x400;
        }
        if (keyCode == -8) {
            return 0x40000;
        }
        // Digits take bits 20 to 29, e.g. '5' gives 1 << 25 = 0x2000000; a game action adds 1 <<
        // action, e.g. FIRE (8) adds 0x100.
        int bits = keyCode >= '0' && keyCode <= '9' ? 1 << (20 + keyCode - '0') : 0;
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code, and the digit
            // bits are then returned alone.
            int action = getGameAction(keyCode);
            if (action != 0) {
                bits |= 1 << action;
            }
        }
        catch (IllegalArgumentException e) {
        }
        return bits;
    }

    protected void keyPressed(int keyCode)
    {
        int bits = mask(keyCode);
        // pending collects presses until the next frame, while held tracks what is down until
        // keyReleased clears it.
        pending |= bits;
        held |= bits;
    }

    protected void keyReleased(int keyCode)
    {
        held &= ~mask(keyCode);
    }

    public static int toScreenX(int x)
    {
        // World units are 8:8 with 256 = 48 px; e.g. x = 512 with origin 0 and no pad or shake
        // gives 96 px.
        return ((x - GameState.layoutMetrics[0]) * 48 >> 8) + GameState.leftPad + shakeX;
    }

    public static int toScreenY(int y)
    {
        return ((y - GameState.layoutMetrics[1]) * 48 >> 8) + shakeY;
    }

    public static void shake(int power)
    {
        shakePower = power;
    }

    public static void vibrate(int ms)
    {
        javax.microedition.lcdui.Display.getDisplay(midlet).vibrate(ms);
    }

    public static void playSound(int id)
    {
        Cleanup.play(id, 1);
    }

    public static void setMode(int m)
    {
        mode = m;
    }

    // Move the pointer, kept on the screen when 'clamp'.
    public static void movePointer(int dx, int dy, boolean clamp)
    {
        pointerX += dx;
        pointerY += dy;
        if (clamp) {
            // The pointer is kept in 1/256 pixel, hence the limits of width << 8 and height << 8.
            pointerX = Math.max(0, Math.min(pointerX, width << 8));
            pointerY = Math.max(0, Math.min(pointerY, height << 8));
        }
    }

    public static int gameText(int index, int textId)
    {
        return textId;
    }

    // Hand a link to the phone; true when the game must close for it.
    public static boolean openLink(String url)
    {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served; any exception counts as false.
            return midlet.platformRequest(url);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void resetLayout()
    {
        clipTop = areaTop;
        clipBottom = bottom;
        clipLeft = areaLeft;
        clipRight = areaLeft + width;
    }

    // The plain background.
    public static void drawBackground(Graphics g, int w)
    {
        g.setColor(background);
        g.fillRect(areaLeft, areaTop, w, height);
    }

    // A frame 'thickness' wide in colour 'border', leaving colour 'fill' for the panel.
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int thickness, int fill, int border)
    {
        // Each pass draws a rectangle one pixel further in; drawRect covers w pixels when given w
        // - 1, so a thickness of 2 draws rings w and w - 2 wide.
        g.setColor(border);
        for (int i = 0; i < thickness; i++) {
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
        // Leaves the fill colour set, so fillPanel() paints the inside in it next.
        g.setColor(fill);
    }

    public static void fillPanel(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    // Items are painted inside this box only.
    public static void clipTo(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        // The statics record the box so that items can skip what falls outside it.
        clipTop = y;
        clipBottom = y + h;
        clipLeft = x;
        clipRight = x + w;
    }

    public static void resetClip(Graphics g, boolean whole)
    {
        resetLayout();
        g.setClip(0, 0, width, height);
    }

    protected void paint(Graphics g)
    {
        // Resets the clip, because an earlier paint may have left a smaller one.
        g.setClip(0, 0, width, height);
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        if (error != null) {
            // Flipping every colour channel of the background keeps the text readable against it.
            g.setColor(~background & 0xFFFFFF);
            g.setFont(font);
            g.drawString(error, 2, height >> 1, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Sprite s = current;
        if (s != null) {
            s.render(g);
            s.renderOverlay(g);
            // render() may narrow the clip, so it is widened again before the bar is drawn.
            g.setClip(0, 0, width, height);
        }
        else if (progress > 0) {
            g.setColor(~background & 0xFFFFFF);
            g.fillRect(0, progressY, progress * width / height, 4);
        }
        if (softLabels[0] != -1 || softLabels[1] != -1) {
            g.setColor(0);
            g.fillRect(0, height - bottomBar, width, bottomBar);
            g.setColor(0xFFFFFF);
            g.setFont(font);
            for (int side = 0; side < 2; side++) {
                int action = softLabels[side];
                if (action != -1) {
                    // Action -22 shows text 3, -23 shows text 10 and any other action shows text
                    // 11.
                    Object label = Progress.format(action == -22 ? 3 : action == -23 ? 10 : 11, null, 0);
                    // Zero characters in the formatted text are drawn as spaces.
                    g.drawString(label.toString().replace((char) 0, ' '), side == 0 ? 2 : width - 2, height - 1,
                        Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
                }
            }
        }
    }
}
