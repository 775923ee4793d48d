/*
 * Holds one menu entry's content, measures it and paints it. Each setup or setContent call first
 * clears the earlier content through reset, then stores one kind of content. setWidth formats any
 * language or setting text, wraps it into lines and fixes itemWidth and itemHeight. paint, flow
 * and a parent row all read those sizes, so setWidth must run before paint; getHitWidth runs it
 * lazily at the display width. A row measures its children, lays them out with flow, and paint
 * calls flow again to draw them, while tick lets the focused item step through a row, cycle a
 * setting or hand its action to the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// One menu entry: a text, a picture, an icon box, an arrow, a settings toggle or a row of items.
// Flags: 1024 centred, 8192 can take the focus, 1048576 a row that wraps into a grid,
// 4194304 laid out, 32 ends on a key when shown by itself.
public final class MenuItem extends Sprite
{
    public static final int LAID_OUT = 4194304;

    /**
     * Set by every setup call; setToggle stores the setting index here.
     */
    public int kind;
    // Character code of a key tile.
    public int key;
    // Chosen item of a row.
    public int selected;
    /**
     * Sizes including padding, written only by setWidth.
     */
    public int itemWidth;
    public int itemHeight;

    private int textId = -1;
    private Object text;
    private int length = -1;
    /**
     * The text as drawn, with code 0 turned back into spaces and cut to length; the ranges in
     * lines index into it.
     */
    private String shown;
    /**
     * Each element is an int[] {start, count} into shown, one per wrapped line.
     */
    private Vector lines;
    private SpriteSheet sheet;
    private int picture;
    /**
     * 0 means no limit; a positive value caps the measured picture height.
     */
    private int heightLimit;
    private TextBox box;
    private MenuItem[] children;
    /**
     * Widest row reached by the last flow call, used as the row's content width and to centre it
     * when painting.
     */
    private int rowWidth;
    /**
     * Height without padding, used to centre children vertically in a single row.
     */
    private int contentHeight;
    private int arrow = -1;
    private int arrowSize;
    private boolean tile;
    private int setting = -1;
    private int action = -1;
    private int cancel = -1;
    private boolean focused;
    /**
     * Width of the last setWidth call, reused to measure again after a toggle changes its text.
     */
    private int lastWidth;
    /**
     * Top, bottom, left, right, in pixels.
     */
    private final int[] padding = new int[4];

    public MenuItem()
    {
    }

    public MenuItem(int top, int bottom, int left, int right)
    {
        setPadding(top, bottom, left, right);
    }

    public void setPadding(int top, int bottom, int left, int right)
    {
        padding[0] = top;
        padding[1] = bottom;
        padding[2] = left;
        padding[3] = right;
        // Padding changes the size, so the item is marked for measuring again and getHitWidth will
        // lay it out anew.
        setFlag(LAID_OUT, false);
    }

    private MenuItem reset(int kind, int flags)
    {
        this.kind = kind;
        // Replacing the whole flag word drops LAID_OUT unless the caller passes it, so new content
        // gets measured; heightLimit, padding, action, cancel and focus are kept.
        this.flags = flags;
        textId = -1;
        text = null;
        length = -1;
        sheet = null;
        box = null;
        children = null;
        arrow = -1;
        setting = -1;
        tile = false;
        return this;
    }

    // Text 'textId' of the current language.
    public MenuItem setup(int kind, int textId, int flags)
    {
        // The text is looked up again on each setWidth, so a language change shows after the next
        // measure.
        reset(kind, flags).textId = textId;
        return this;
    }

    // A row of items, an icon box, or a whole text.
    public MenuItem setContent(int kind, Object content, int flags)
    {
        reset(kind, flags);
        if (content instanceof MenuItem[]) {
            children = (MenuItem[]) content;
        }
        else if (content instanceof TextBox) {
            box = (TextBox) content;
        }
        else {
            text = content;
        }
        return this;
    }

    // A text of 'count' codes (-1: all), or frame 'count' of a sheet.
    public MenuItem setContent(int kind, Object content, int count, int flags)
    {
        reset(kind, flags);
        if (content instanceof SpriteSheet) {
            sheet = (SpriteSheet) content;
            picture = count;
        }
        else {
            text = content;
            length = count;
        }
        return this;
    }

    // An arrow pointing right (0) or left (2).
    public MenuItem setContent(int kind, int direction, int size, int flags)
    {
        reset(kind, flags);
        arrow = direction;
        arrowSize = size;
        return this;
    }

    // A key tile for character code 'code': a cell two font cells wide, the character in its middle.
    public void setKey(int kind, int code, int flags)
    {
        reset(kind, flags);
        tile = true;
        key = code;
        // A one-code buffer holding the character; Progress.position moves past it.
        text = Progress.insertAt(code, Progress.alloc(null, 1), 0);
    }

    // The toggle of setting i: its name and value, changed by fire.
    public void setToggle(int i, int flags)
    {
        // The setting index also becomes the kind.
        reset(i, flags).setting = i;
    }

    public void setHeightLimit(int limit)
    {
        heightLimit = limit;
    }

    // Show nothing, 'height' pixels high.
    public void hide(int height)
    {
        // Keeps the kind but clears every flag and all content, so once measured the item is zero
        // wide and 'height' high.
        reset(kind, 0);
        setPadding(height, 0, 0, 0);
    }

    public void setSelected(boolean selected)
    {
        focused = selected;
    }

    public void setAction(int action, int cancel)
    {
        this.action = action;
        this.cancel = cancel;
    }

    public int getActionId()
    {
        return action;
    }

    public int getCancelId()
    {
        return cancel;
    }

    // Measure the item for a width.
    public void setWidth(int w)
    {
        lastWidth = w;
        int avail = w - padding[2] - padding[3];
        int cw = 0;
        int ch = 0;
        // A toggle's text is rebuilt each time: its name, then ':', then the value one cell later,
        // and the cell between stays code 0, the blank. For a name of 5 codes the colon goes at 5,
        // position becomes 6 and the value starts at 7, reading "Name: Value".
        if (setting >= 0) {
            text = Progress.format(Engine.settingNames[setting], null, 0);
            text = Progress.insertAt(':', text, Progress.position);
            text = Progress.format(Engine.settingValues[setting][Engine.settings[setting]], text, Progress.position + 1);
        }
        else if (textId >= 0) {
            text = Progress.format(textId, null, 0);
        }
        // Content is tried in the same order as in paint; a text built above wins over any other
        // field.
        if (text != null) {
            cw = wrap(avail);
            if (tile) {
                // A key tile ignores the glyph width and takes two frame widths of the font sheet,
                // while its height still counts the wrapped lines.
                cw = 2 * Display.fontSheet.sizes[2];
            }
            ch = lines.size() * Display.font.getHeight();
        }
        else if (sheet != null) {
            cw = sheet.sizes[2];
            // Example: a frame 40 pixels high measures 24 with limit 24, and 40 with limit 0 or
            // 50.
            ch = heightLimit > 0 && heightLimit < sheet.sizes[3] ? heightLimit : sheet.sizes[3];
        }
        else if (box != null) {
            cw = box.getHitWidth();
            ch = box.getHitHeight();
        }
        else if (children != null) {
            // Children are measured first because flow reads their itemWidth and itemHeight.
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].setWidth(avail);
                }
            }
            // Without a Graphics, flow only measures: it sets rowWidth and returns the total
            // height.
            ch = flow(null, avail, 0, 0, 0, 0);
            cw = rowWidth;
        }
        else if (arrow >= 0) {
            // The triangle spans 2*size by 4*size pixels and the extra pixel covers its last
            // column and row, so size 3 gives 7 by 13.
            cw = 2 * arrowSize + 1;
            ch = 4 * arrowSize + 1;
        }
        // contentHeight is set only after flow, so flow's vertical centring is right only when
        // painting after this.
        contentHeight = ch;
        itemWidth = cw + padding[2] + padding[3];
        itemHeight = ch + padding[0] + padding[1];
        setFlag(LAID_OUT, true);
    }

    // Break the text into lines 'avail' wide; returns the widest.
    private int wrap(int avail)
    {
        // Code 0 becomes a real space here so lines can break at it.
        String s = text.toString().replace((char) 0, ' ');
        // A length of -1, or one longer than the text, shows all of it.
        shown = length < 0 || length > s.length() ? s : s.substring(0, length);
        lines = new Vector();
        int widest = 0;
        int start = 0;
        // A do-while, so an empty text still yields one empty line and one line of height.
        do {
            int end = start;
            int cut = -1;
            // Greedy: the line grows while the next character still fits, remembering the last
            // space seen as a break point.
            while (end < shown.length() && Display.font.substringWidth(shown, start, end + 1 - start) <= avail) {
                if (shown.charAt(end) == ' ') {
                    cut = end;
                }
                end++;
            }
            // Example: if 10 characters fit, "hello big world" stops at end 10 with cut 9, so the
            // first line is "hello big" and the next starts at 10 with "world". Without a space
            // the line breaks where it overflows, and if not even one character fits one is taken
            // anyway, so the loop always advances; a space at the line start is not used, as it
            // would give an empty line.
            if (end < shown.length()) {
                end = cut > start ? cut : Math.max(end, start + 1);
            }
            lines.addElement(new int[] {start, end - start});
            widest = Math.max(widest, Display.font.substringWidth(shown, start, end - start));
            // The break space is skipped so the next line does not start with it.
            start = end < shown.length() && shown.charAt(end) == ' ' ? end + 1 : end;
        }
        while (start < shown.length());
        return widest;
    }

    // Lay the children out in rows 'avail' wide (one row unless the grid flag is set),
    // painting them when g is given; returns the height.
    private int flow(Graphics g, int avail, int left, int top, int textColor, int shadeColor)
    {
        boolean grid = hasFlags(1048576);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < children.length; i++) {
            MenuItem c = children[i];
            if (c == null) {
                continue;
            }
            // x > 0 keeps a child wider than the row on a row of its own instead of starting empty
            // rows.
            if (grid && x > 0 && x + c.itemWidth > avail) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            if (g != null) {
                // In a single row each child is centred in contentHeight; grid children sit at the
                // top of their row.
                int cy = top + y + (grid ? 0 : (contentHeight - c.itemHeight) >> 1);
                // Only the selected child of a focused row gets the shade.
                if (focused && i == selected) {
                    g.setColor(shadeColor);
                    g.fillRect(left + x, cy, c.itemWidth, c.itemHeight);
                }
                // A centred child is passed its centre, as paint expects.
                c.paint(g, left + x + (c.hasFlags(1024) ? c.itemWidth >> 1 : 0), cy, textColor, shadeColor);
            }
            x += c.itemWidth;
            rowHeight = Math.max(rowHeight, c.itemHeight);
            widest = Math.max(widest, x);
        }
        rowWidth = widest;
        // The height is the rows above plus the last row; with no children it is 0.
        return y + rowHeight;
    }

    // Paint at x (the centre when flag 1024 is set), y the top.
    public void paint(Graphics g, int x, int y, int textColor, int shadeColor)
    {
        boolean centred = hasFlags(1024);
        int left = centred ? x - (itemWidth >> 1) : x;
        // A row shades only its selected child, inside flow, so the whole item is shaded only when
        // it has no children.
        if (focused && children == null) {
            g.setColor(shadeColor);
            g.fillRect(left, y, itemWidth, itemHeight);
        }
        int cw = itemWidth - padding[2] - padding[3];
        left += padding[2];
        int top = y + padding[0];
        g.setColor(textColor);
        if (text != null) {
            g.setFont(Display.font);
            for (int i = 0; i < lines.size(); i++) {
                int[] line = (int[]) lines.elementAt(i);
                // Centred items and key tiles anchor each line at the middle of the content width,
                // others at its left edge.
                g.drawString(shown.substring(line[0], line[0] + line[1]), centred || tile ? left + (cw >> 1) : left,
                    top + i * Display.font.getHeight(), Graphics.TOP | (centred || tile ? Graphics.HCENTER : Graphics.LEFT));
            }
        }
        else if (sheet != null) {
            sheet.draw(g, left, top, picture, 0);
        }
        else if (box != null) {
            box.renderAt(g, left, top);
        }
        else if (children != null) {
            // Moves the widest row to the middle of the content width; right after setWidth the
            // two are equal, so the shift is 0 unless itemWidth was changed.
            flow(g, cw, left + ((cw - rowWidth) >> 1), top, textColor, shadeColor);
        }
        else if (arrow == 0) {
            // Direction 0 has its straight edge at the left and its tip at the right middle;
            // directions other than 0 and 2 draw nothing but keep their size.
            g.fillTriangle(left, top, left, top + 4 * arrowSize, left + 2 * arrowSize, top + 2 * arrowSize);
        }
        else if (arrow == 2) {
            g.fillTriangle(left + 2 * arrowSize, top, left + 2 * arrowSize, top + 4 * arrowSize, left, top + 2 * arrowSize);
        }
    }

    // Every frame in a menu: the focused item takes its keys.
    public void tick(MenuScreen menu)
    {
        // Only the focused item of the screen on display reads keys.
        if (!focused || menu != Display.current) {
            return;
        }
        int keys = Display.pollKeys();
        if (children != null) {
            // One key group steps forward and another back; stepping skips null children and
            // wraps, trying at most children.length slots.
            int step = (keys & 0x4000020) != 0 ? 1 : (keys & 0x1000004) != 0 ? -1 : 0;
            for (int n = 0; step != 0 && n < children.length; n++) {
                // Adding children.length keeps the index non-negative when stepping back: with 4
                // children, 0 goes to 3.
                selected = (selected + step + children.length) % children.length;
                if (children[selected] != null) {
                    break;
                }
            }
        }
        // Stepping and activation use the same poll, so both can happen in one tick.
        if ((keys & 0x2000300) == 0) {
            return;
        }
        if (setting >= 0) {
            // Cycles through the values: with 3 values, 2 goes to 0.
            Engine.settings[setting] = (Engine.settings[setting] + 1) % Engine.settingValues[setting].length;
            if (setting == 0 && Engine.settings[0] == 0) {
                Cleanup.play(-1, 0);
            }
            // The new value changes the text's width, so the item is measured again at its last
            // width.
            setWidth(lastWidth);
        }
        else if (action != -1) {
            // The menu gets the item and its action id instead of the item acting now.
            menu.setPending(this, action);
        }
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
        // White text with a black shade, at the sprite's position.
        paint(g, x, y, 0xFFFFFF, 0);
    }

    public int getHitWidth()
    {
        // Lays the item out lazily at the full display width when it has no current measure.
        if (!hasFlags(LAID_OUT)) {
            setWidth(Display.width);
        }
        return itemWidth;
    }

    public int getHitHeight()
    {
        // Called for its lazy layout, so itemHeight is current.
        getHitWidth();
        return itemHeight;
    }
}
