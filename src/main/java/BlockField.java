/*
 * Keeps a falling-brick playing field as a flat grid of packed ints and drives it each frame.
 * Bricks sink one row at a time with an animated sub-row offset, and gaps under stacked bricks
 * build a pressure score; once that passes 6, a row flashes for 15 frames and then bursts into
 * particles. Each cell holds a brick length of 1–3 at its head (15 in the low nibble marks a
 * continuation cell), a color read from bits 4–6, the sink fraction in bits 8–15 and a flag at bit
 * 19. scanDown finds the landing row, canPlacePiece stores the cursor that paintCursor and
 * placePiece then use, and resolveCollision bounces other actors off filled cells.
 */
import javax.microedition.lcdui.Graphics;

// Actor wrapping a typed 2D integer grid, the block playing field.
public final class BlockField extends Actor
{
    // 2D array flattened to a 1D array.
    public int[] cells;

    /**
     * Cell column under the falling piece, written by scanDown after even-width pieces are shifted
     * half a cell left; canPlacePiece derives pieceColumn from it.
     */
    public int column;

    // SpriteSheet reference
    private SpriteSheet tileSheet;

    /**
     * Result of the last scanDown call; it is reset to false at the start, so it stays false when
     * the piece does not overlap the field or dropping is off.
     */
    public boolean found;

    // Field dimensions in cells
    public int columns;
    public int rows;

    // Cell of the piece cursor
    public int pieceColumn;
    /**
     * Top-left cell of the piece outline; only canPlacePiece sets it, and paintCursor and
     * placePiece read it.
     */
    public int pieceRow;

    // Effects
    public int pressure;
    /**
     * Set while the danger row counts down; paintTiles then jitters rows at or above dangerRow.
     */
    public boolean flashing;
    /**
     * Gets fresh random bits on each flashing frame; paintTiles picks one bit per cell (index &
     * 31) as a shift of 0 or 1 pixel.
     */
    public int flashBits;
    /**
     * Frames spent flashing, from 0 to 15; at 15 the row is removed and the count resets.
     */
    public int timer;

    // Stack height above which the bottom row is forced to clear
    public int dangerMargin = 5;

    /**
     * Highest row that update found holding anything; paintTiles draws only from the bottom up to
     * it. The bottom row always counts, so with two or more rows this is at most rows - 1.
     */
    public int topRow;
    /**
     * Row to clear: the lowest row with gaps that has a filled row directly above it, or the
     * bottom row when the stack is too high; -1 when there is none.
     */
    public int dangerRow;
    /**
     * After a successful scanDown, the top row the piece would occupy.
     */
    public int row;

    // Constructor
    public BlockField()
    {
        // Type
        kind = 4;
    }

    // Release lingering resources.
    public final void release()
    {
        // paintTiles checks tileSheet for null and draws nothing after this; update and the
        // placement methods index cells without a check.
        cells = null;
        tileSheet = null;
    }

    // Update field and countdown.
    public final void update()
    {
        // Runs once per frame: one bottom-up gravity pass that also measures gaps, then the flash
        // countdown and row removal, then the base Actor update.
        if (!super.active)
            return;

        // Both are rebuilt from scratch each frame, so pressure reflects only the current layout.
        pressure = 0;
        dangerRow = -1;

        // Gravity
        int gapWidth = 0;  // empty cells in the row below
        topRow = 0;       // the highest non-empty row
        // Walks from bottom to top and stops before row 0, so row 0 is never moved or measured. A
        // brick moved into row y + 1 is not looked at again this frame, so it falls at most one
        // row per frame.
        for (int y = this.rows - 1; y > 0; y--)
        {
            // Read tile data
            int x = 0;
            boolean colored = false;
            int filled = 0;
            int start = y * this.columns;
            while (x < this.columns)
            {
                int offset = this.cells[start];
                // In the low nibble, 1 to 3 is a brick head and its length, 15 is a continuation
                // cell, and 0 is empty.
                int length = offset & 0xF;

                // The bottom row cannot fall; it is only counted, and it marks itself colored even
                // when empty.
                if (y == this.rows - 1)
                {
                    filled += length;
                    colored = true;
                }
                else if (length != 0)
                {
                    // A 15 seen here is a continuation cell that no head in this row skipped over,
                    // so the else branch clears it.
                    if (length != 15)
                    {
                        boolean down = false;
                        int i;
                        for (i = 0; i < length; i++)
                        {
                            // Any filled cell directly below any of the brick's cells supports it.
                            if (this.cells[start + columns + i] == 0)
                            {
                                continue;
                            }

                            down = true;
                            break;
                        }

                        // Bits 8–15 hold how far, in 1/256 of a row, the brick is still drawn
                        // above its cell.
                        int vy = (this.cells[start] >> 8) & 0xFF;

                        if (!down)
                        {
                            // Unsupported bricks lose 64 each frame. From 0 the value wraps to 192
                            // and the brick moves down a row, then shows 192, 128, 64 and 0, which
                            // is 9, 6, 3 and 0 pixels up (vy * 13 >> 8), so a free brick sinks one
                            // row every four frames.
                            vy -= 64;
                            if (vy < 0)
                            {
                                vy += 256;

                                // Above the row over the bottom, the moved head keeps its offset
                                // and the continuations keep bit 19; landing in the bottom row
                                // drops the offset to 0 and writes continuations as plain 0xFF.
                                if (y < this.rows - 2)
                                {
                                    // The 0x800FF mask keeps bit 19 and the low byte (length and
                                    // color) and replaces the offset.
                                    this.cells[start + this.columns] =
                                        ((vy << 8) & 0xFF00) | this.cells[start] & 0x800FF;
                                    this.cells[start] = 0;

                                    // Continuation cells move with the head, and the source cells
                                    // are emptied, so the brick is never in two rows.
                                    for (i = 1; i < length; ++i)
                                    {
                                        this.cells[start + this.columns + i] = 0x800FF;
                                        this.cells[start + i] = 0;
                                    }
                                }
                                else
                                {
                                    this.cells[start + this.columns] = this.cells[start] & 0x800FF;
                                    this.cells[start] = 0;

                                    for (i = 1; i < length; ++i)
                                    {
                                        this.cells[start + this.columns + i] = 0xFF;
                                        this.cells[start + i] = 0;
                                    }
                                }
                            }
                            else
                            {
                                this.cells[start] = (this.cells[start] & 0x800FF) | (vy << 8 & 0xFF00);
                            }
                        }
                        else
                        {
                            // Supported bricks that still carry an offset settle toward 0 in steps
                            // of 64 instead of moving.
                            if (vy != 0)
                            {
                                vy -= 64;
                                if (vy < 0)
                                    vy = 0;
                                this.cells[start] = (this.cells[start] & 0x800FF) | (vy << 8 & 0xFF00);
                            }
                        }
                    }
                    else
                    {
                        this.cells[start] = 0;
                    }
                    // A brick that just moved down still counts toward this row's fill.
                    colored = true;
                    filled += length;
                }

                // Steps over a whole brick at once so continuation cells are not read as heads;
                // empty cells advance by one.
                x += (length != 0 ? length : 1);
                start += (length != 0 ? length : 1);
            }

            if (colored)
            {
                // Every colored row overwrites this, so it ends at the highest one.
                topRow = y;

                // gapWidth is the empty count of the row below: with 10 columns and 3 filled it is
                // 7, which adds 1 + (7 >> 2) = 2 pressure.
                if (gapWidth > 0)
                    pressure += 1 + (gapWidth >> 2);

                if (gapWidth != 0 && dangerRow == -1)
                {
                    dangerRow = y + 1;
                }
            }

            // Empty rows (filled 0) and full rows both give no gap, so an empty row never adds
            // pressure for the row above it.
            if (filled != 0 && filled < this.columns)
            {
                gapWidth = this.columns - filled;
            }
            else{
                gapWidth = 0;
            }
        }

        // setSize makes dangerMargin rows - 10 (20 rows gives 10), so a top row index below 10
        // forces the bottom row out at once; pressure above 6 with timer 15 skips the flashing.
        if (this.rows - topRow > this.dangerMargin)
        {
            pressure = 7;
            dangerRow = this.rows - 1;
            this.timer = 15;
        }

        // Each frame with pressure over 6 advances the countdown; if pressure drops first, the
        // else branch resets it and the flashing stops.
        if (pressure > 6)
        {
            // wait -> flash -> explode -> remove
            if (timer < 15)
            {
                flashing = true;
                flashBits = random.nextInt();
                timer++;
            }
            else
            {
                // Remove the row
                flashing = false;
                timer = 0;
                int start = (dangerRow * this.columns);

                // World x starts half a cell (32) in and steps 64 per column, which is a 12 px
                // cell in the (px << 8) / 48 scale used throughout.
                int x = this.x - sizes[4] + 32;
                // 69 is one 13 px row in that scale (13 * 256 / 48 = 69.33, truncated).
                int y = this.y - sizes[3] + 34 + (dangerRow * 69);

                // Vibrate device
                Display.vibrate(200);
                GameState.score++;

                // Explode the row
                int lastSpark = -3;
                // Every cell in the row is cleared, whether empty or not, including continuation
                // cells whose heads sit in it.
                for (int i = 0; i < this.columns; i++)
                {
                    if (this.cells[start + i] != 0)
                    {
                        int rand = random.nextInt();
                        // Spawn a spark at most every third brick.
                        if (i - lastSpark > 2)
                        {
                            // lastSpark starts at -3, so the first filled cell always qualifies;
                            // after that, a spark needs a gap of at least three columns.
                            lastSpark = i;

                            // Advance the emitter
                            Emitter sparkles =
                                (Emitter) GameState.emitters[GameState.sparkSlot];
                            sparkles.spawn(x, y, 0, 0, 1, rand & 0x3);
                        }

                        // Spawn the bricks

                        Emitter tempEmit =
                            (Emitter) GameState.emitters[GameState.blockSlot];
                        // Velocities come from 9 random bits centered on zero (-256..255), scaled
                        // by 48/256 to about -48..47.
                        tempEmit.spawn(x, y, (((rand >> 4) & 0x1FF) - 256) * 48 >> 8,
                                             (((rand >> 13) & 0x1FF) - 256) * 48 >> 8, 1, (rand >> 2) & 0x3);
                        // A fresh random value gives the second brick particle its own direction.
                        rand = random.nextInt();

                        tempEmit.spawn(x, y, (((rand >> 4) & 0x1FF) - 256) * 48 >> 8,
                                             (((rand >> 13) & 0x1FF) - 256) * 48 >> 8, 1, (rand >> 2) & 0x3);
                    }

                    // Remove the block
                    this.cells[start + i] = 0;

                    x += 64;
                }
            }
        }
        else
        {
            // Pressure of 6 or less cancels any countdown in progress.
            flashing = false;
            timer = 0;
        }

        // Update position and age.
        super.update();
    }

    // Render the block tiles.
    public final void paintTiles(Graphics gfx, boolean game)
    {
        // Skip in game mode when the field has an owner
        if (game && this.owner != null)
            return;

        // Drawing needs a sheet, an active actor and visibility; otherwise nothing is drawn.
        if (tileSheet == null
                || !super.active || !visible)
        {
            return;
        }

        // Screen y of the bottom row; rows go up 13 px each and columns go right 12 px each.
        int cursorY = this.screenY + (13 * (this.rows)) - 17;
        int start = this.columns * (this.rows - 1);

        int x;
        int y;

        // Stops at topRow, so rows above the stack are skipped without being read.
        for (y = this.rows - 1; y >= topRow; y--)
        {
            // Rows below the clip bottom are not drawn but still advance start and cursorY.
            if (cursorY < Display.clipBottom)
            {
                x = 0;
                int index = start;
                int cursorX = this.screenX;
                while (x < this.columns)
                {
                    int offset = this.cells[index];
                    int length = (offset & 0xF);

                    // Only heads of length 1 to 3 are drawn, with one sprite covering the whole
                    // brick; continuation cells and bricks ending left of the clip are skipped.
                    if (length != 0 && length < 4 && cursorX + length * 12 > Display.clipLeft)
                    {
                        // Paint animation using decompressed integers.
                        int frame = ((offset >> 4) & 0x7) * 3;

                        // The sprite index is color * 3 + length, so each color owns frames for
                        // lengths 1, 2 and 3; the offset lifts a sinking brick by up to 12 px (255
                        // * 13 >> 8).
                        int dropOffset = ((this.cells[index] >> 8) & 0xFF) * 13 >> 8;

                        // Only rows at or above dangerRow shake while flashing.
                        if (this.flashing && y <= dangerRow)
                        {
                            this.tileSheet.draw(gfx, cursorX +
                                 (flashBits >> (index & 0x1F) & 0x1),
                                cursorY - dropOffset, length + frame, 0);
                        }
                        else
                            this.tileSheet.draw(gfx, cursorX, cursorY - dropOffset, length + frame, 0);
                    }

                    // Advance x.
                    cursorX += 12;
                    // Columns past the right clip end the row early.
                    if (cursorX >= Display.clipRight)
                        break;
                    x++;
                    index++;
                }
            }

            start -= this.columns;

            // Advance drawing y
            cursorY -= 13;
        }
    }

    // Draw the position to place the falling piece.
    public final void paintCursor(Graphics gfx) {

        // Draws one outline per piece row from pieceColumn and pieceRow; piece data holds pairs
        // from index 4, with the width at i and the column offset at i + 1.
        if (GameState.pieceCanLand) {
            int x = this.screenX + (this.pieceColumn * 12);
            int y = this.screenY + (this.pieceRow * 13);
            gfx.setColor(0xffffff);

            int i = 4;
            // Uses the piece height, entry 2, as the row count.
            for (int yi = 0; yi < GameState.c_pieces[GameState.pieceType][2]; yi++)
            {
                gfx.drawRect(x + (GameState.c_pieces[GameState.pieceType][i + 1] * 12), y, GameState.c_pieces[GameState.pieceType][i + 0] * 12, (13));
                y += 13;
                i += 2;
            }
        }
    }

    // Set the tile image sheet.
    public final void setTileSheet(SpriteSheet sheet, int id, boolean custom)
    {
        // Only the sheet is kept; paintTiles draws nothing until one is set.
        tileSheet = sheet;
    }

    // Set the field size in cells.
    public final void setSize(int width, int height)
    {
        this.columns = width;
        this.rows = height;

        // Rows of 10 or fewer give a margin of 0 or less, so any stack triggers the forced clear
        // in update.
        this.dangerMargin = height - 10;

        // Allocate cells
        this.cells = new int[this.columns * this.rows];

        // Hit box size in 8:8 fixed point.
        int adjustedWidth = (width * 12 << 8) / 48;
        // Cell pixels are converted to world units as (px << 8) / 48: 10 columns give 640, and 20
        // rows give 66560 / 48 = 1386.
        int adjustedHeight = (height * 13 << 8) / 48;

        // Half width and full height
        anchorX = adjustedWidth >> 1;
        anchorY = adjustedHeight;

        super.setHitBox( 0, 0, adjustedWidth, adjustedHeight, true);

        // Make block relatively transparent
        super.opacity = 128;
    }

    // Resolve collisions against external bodies.
    public final boolean resolveCollision(Actor other)
    {
        // Bounces other off filled cells using its top-left and bottom-right corners, returning
        // true when a cell was hit. Cells are found by undoing the world scale: 640 * 48 >> 8 =
        // 120 px, and 120 / 12 = column 10.
        if (!collidesWith(other)) {
            return false;
        }

        boolean result = false;
        // "left" is always at the top left corner
        int ax = other.x - (x - hitBox[2]);
        // Corners are measured from x - hitBox[2] and y - hitBox[3], the same origin that every
        // cell lookup in this class uses.
        int ay = other.y - (y - hitBox[3]);

        // "right" is always at the bottom right corner
        int bx = other.hitRight - (x - hitBox[2]);
        int by = other.hitBottom - (y - hitBox[3]);

        // lax and lay are the negated extents of other and are used only in the diagonal case.
        int lax = other.x - other.hitRight;
        int lay = other.y - other.hitBottom;

        int sx = x - hitBox[2];
        int sy = y - hitBox[3];

        // Find the corresponding cell

        int aCellX = ((ax * 48 >> 8) / 12);
        int aCellY = ((ay * 48 >> 8) / 13);
        int bCellX = ((bx * 48 >> 8) / 12);
        int bCellY = ((by * 48 >> 8) / 13);

        // Clamping keeps corners outside the field on its edge cells, so lookups stay inside
        // cells.
        if (aCellY >= rows) aCellY = rows - 1;
        if (bCellY >= rows) bCellY = rows - 1;
        if (aCellY < 0) aCellY = 0;
        if (bCellY < 0) bCellY = 0;
        if (aCellX >= columns) aCellX = columns - 1;
        if (bCellX >= columns) bCellX = columns - 1;
        if (aCellX < 0) aCellX = 0;
        if (bCellX < 0) bCellX = 0;

        // If both corners are in the same cell
        if (aCellX == bCellX && aCellY == bCellY)
        {
            // Collide at that one corner
            if (cells[aCellX + (aCellY * columns)] != 0)
            {
                // Kind 1 is cast to Player; a player falling or resting inside a filled cell is
                // pushed up by 256. Any kind still returns true.
                if (other.kind == 1)
                {
                    if (other.velY >= 0)
                        ((Player) other).pushUp(256);
                }

                return true;
            }
        }
        else
        {
            // When the corners differ in both column and row, the sign of scanX picks which axis
            // to resolve first; if that one hits, the other axis is resolved against the opposite
            // corner's cell and true is returned.
            if (aCellX != bCellX && aCellY != bCellY)
            {
                int slope;
                if (aCellX < bCellX)
                {
                    // Column boundary of bCellX in doubled units (<< 9 instead of << 8): its left
                    // edge when aCellX < bCellX, otherwise its right edge.
                    slope = (((bCellX * 12) << 9) / 48);
                }
                else
                    slope = ((((bCellX + 1) * 12) << 9) / 48);

                // Product of two differences measured against the bCellX and bCellY boundaries;
                // only its sign is used.
                int scanX = ((slope - bx - lay) * (((aCellY < bCellY) ? ((bCellY * 13) << 9) / 48 : ((bCellY + 1) * 13 << 9) / 48) - by - lax));

                if (aCellY > bCellY)
                {
                    // Negated when the corners are in reversed row order.
                    scanX = -scanX;
                }

                if (scanX > 0)
                {
                    if (bounceX(other, aCellX, bCellX, aCellY, sx))
                    {
                        bounceY(other, bCellX, aCellY, bCellY, sy);
                        return true;
                    }
                    result = bounceY(other, aCellX, aCellY, bCellY, sy);
                }
                else
                {
                    if (bounceY(other, bCellX, aCellY, bCellY, sy))
                    {
                        bounceX(other, aCellX, bCellX, bCellY, sx);
                        return true;
                    }
                    result = bounceX(other, aCellX, bCellX, aCellY, sx);
                }
            }
            else
            {
                // The corners share a row or a column, so only one axis can be hit.
                if (aCellX != bCellX)
                {
                    // in this case, the actor has collided right at the bCellX corner
                    result = bounceX(other, aCellX, bCellX, aCellY, sx);
                }
                else // Collided on the y-axis
                {
                    result = bounceY(other, aCellX, aCellY, bCellY, sy);
                }
            }
        }

        return result;
    }

    // Reflect the actor from X axis
    private boolean bounceX(Actor other, int aCellX, int bCellX, int aCellY, int sx)
    {
        if (aCellX >= columns || aCellY > rows) {
            return false;
        }

        // Checks only the cell at aCellX, aCellY, then sets other.x one unit left of bCellX's
        // right edge or one unit right of its left edge. A bounce of 128 halves the speed: velX
        // 100 becomes -50.
        if (cells[aCellX + aCellY * columns] != 0)
        {
            // Update position
            if (bCellX < aCellX) {
                other.x = sx + ((((bCellX + 1) * 12) << 8) / 48 - 1);
            }
            else {
                other.x = sx + (((bCellX * 12) << 8) / 48 + 1);
            }
            // Bounce off of block
            other.velX = -(other.velX * other.bounce >> 8);

            return true;
        }
        return false;
    }

    // Reflect the actor from Y axis
    private boolean bounceY(Actor other, int aCellX, int aCellY, int bCellY, int sy)
    {
        // velY is reversed and scaled by bounce even when the player case below returns false.
        if (cells[aCellX + aCellY * columns] != 0)
        {
            // Bounce off of block
            other.velY = -(other.velY * other.bounce >> 8);
            // if collided at top
            if (bCellY < aCellY) {
                // Snaps other.y to one unit above bCellY's bottom edge.
                other.y = sy + ((((bCellY + 1) * 13) << 8) / 48 - 1);

                // If the vertical speed is gone, mark the actor as grounded
                if (other.velY == 0) {
                    // grounded is set only here, when this hit leaves no vertical speed, as with
                    // bounce 0 or velY * bounce under 256.
                    other.grounded = true;
                }
                return true;
            }
            // Collided bottom
            // Players can phase through the lower corner.
            if (other.kind != 1)
            {
                // Non-players are placed one unit above bCellY's top edge.
                other.y = sy + (((bCellY * 13) << 8) / 48 - 1);
                return true;
            }
        }
        return false;
    }

    // Find the row where the falling piece lands.
    public final boolean scanDown(Actor other, int maxDepth)
    {
        // Cleared first, so a call without overlap, or while GameState.canDrop is false, reports
        // no landing.
        found = false;

        int ax = other.x;
        int ay = other.y;

        // Check if falling piece collided.
        if (collidesWith(other) && GameState.canDrop) {

            // Relative to the field
            ax -= this.x - hitBox[2];
            ay -= this.y - hitBox[3];

            // Even-width pieces (bit 0 of the width clear) are shifted half a cell, 32 units, so
            // the column is taken half a cell to the left.
            if ((GameState.c_pieces[GameState.pieceType][1] & 0x1) == 0)
                ax -= 32;

            column = ((ax * 48 >> 8) / 12);
            row = ((ay * 48 >> 8) / 13);
            // The scan covers at most maxDepth rows and never passes the last row.
            int scanDepth = (row + maxDepth < rows ? row + maxDepth : rows);

            for (int i = row; i < scanDepth; i++)
            {
                // The first filled cell in the column stops the scan; the piece would rest
                // directly above that row.
                if (cells[column + (i * this.columns)] != 0)
                {
                    row = i;
                    found = true;
                    break;
                }
                // Reached the floor.
                if (i == rows - 1)
                {
                    // An empty bottom cell means the piece rests on the floor, which is treated as
                    // row index rows.
                    row = i + 1;
                    found = true;
                }
            }

            // Check height overflow
            if (found)
            {
                // Converts the blocking row to the piece's top row, then caps it at rows - height:
                // height 2 blocked at row 8 gives row 6, and at the floor of 20 rows it gives 18.
                row -= GameState.c_pieces[GameState.pieceType][2];
                row = (row > rows - GameState.c_pieces[GameState.pieceType][2] ? rows - GameState.c_pieces[GameState.pieceType][2] : row);
            }
        }
        return found;
    }

    // Check if the player can place the falling piece.
    public final boolean canPlacePiece(int pieceType, int x, int y)
    {
        // Entries 1 and 2 of the piece table are width and height; the x passed in is a center
        // column.
        int width = GameState.c_pieces[pieceType][1];
        int height = GameState.c_pieces[pieceType][2];

        // Center on the column
        x -= (width - 1) >> 1;
        // (width - 1) >> 1 centers odd widths: width 3 at column 5 starts at 4, while width 2 at
        // column 5 stays at 5. x is then clamped into 0..columns - width.
        x = (x < 0 ? 0 : x);
        x = (x + width > this.columns) ? this.columns - width : x;

        // Only a piece wider than the field, or one reaching below the last row, fails here.
        if (x + width > this.columns || y + height > this.rows)
        {
            return false;
        }

        int cursor = x;
        int block = y * this.columns;
        int i = 4;
        boolean canPlace = true;

        // Update last used position
        this.pieceColumn = this.column - (GameState.c_pieces[GameState.pieceType][1] - 1 >> 1);
        // The stored cursor comes from the column and row saved by scanDown and from
        // GameState.pieceType, not from the arguments, and it is written before the collision
        // scan.
        this.pieceRow = this.row;
        if (this.pieceColumn < 0)
        {
            this.pieceColumn = 0;
        }
        if (this.pieceColumn > this.columns - GameState.c_pieces[GameState.pieceType][1])
        {
            this.pieceColumn = this.columns - GameState.c_pieces[GameState.pieceType][1];
        }

        // Scan cursor
        for (int xi = 0; xi < GameState.c_pieces[pieceType][0]; xi++)
        {
            // Scan columns
            for (int j = 0; j < GameState.c_pieces[pieceType][i + 0]; j++)
            {
                // Any filled cell under a segment fails; entry 0 counts the segments, one per
                // piece row, and the pairs from index 4 give each segment's length and column
                // offset.
                if (this.cells[cursor + block + j + GameState.c_pieces[pieceType][i + 1]] != 0)
                {
                    canPlace = false;
                    break;
                }
            }

            i += 2;
            block += this.columns;
            if (!canPlace)
                break;
        }
        return canPlace;
    }

    // Place the falling piece and return the number of full rows.
    public final int placePiece()
    {
        // Relies on pieceColumn and pieceRow set by canPlacePiece and performs no overlap check of
        // its own.
        int block = pieceRow * this.columns;

        int color = GameState.c_pieces[GameState.pieceType][3];

        // Spawn brick tiles
        for (int i = 0; i < GameState.c_pieces[GameState.pieceType][0]; i++)
        {
            int index = block + pieceColumn + GameState.c_pieces[GameState.pieceType][5 + (i << 1)];
            int length = GameState.c_pieces[GameState.pieceType][4 + (i << 1)];
            // Head cell: bit 19, the piece color and the segment length.
            this.cells[index] = 0x80000 | (color << 4) | length;

            // Mark the continuation cells.
            for (int j = 1; j < length; j++)
            {
                // 0x8000F marks a continuation cell, which removeBlock and clearArea find again by
                // walking left.
                this.cells[index + j] = 0x8000F;
            }
            block += this.columns;
        }

        // Count the added rows.
        GameState.setCounter(1, GameState.counters[1] +
                             GameState.c_pieces[GameState.pieceType][0], true);

        // For each row in the new piece
        block = pieceRow * this.columns;
        // Full rows are only counted and burst into debris here; their cells stay filled.
        int fullRows = 0;
        // Checks only the piece's height rows, starting at pieceRow.
        for (int i = 0; i < GameState.c_pieces[GameState.pieceType][2]; i++)
        {
            int col = 0;
            boolean full = true;

            // Check for a full row
            while (col < this.columns)
            {
                if (this.cells[col + block] == 0)
                {
                    full = false;
                    break;
                }
                col++;
            }

            // Full row.
            if (full)
            {
                // Spawn debris along the row
                for (col = 0; col < this.columns; col++)
                {
                    int x = this.x - sizes[4] + 32;
                    int y = this.y - sizes[3] + 34 + ((pieceRow + i) * 69) + 104;
                    // (rand & 0x1FF) - 256 scaled by 32/256 gives -32..31 sideways, and every
                    // debris piece moves up at -112.
                    int rand = random.nextInt();
                    x += col * 64;

                    // Advance the emitter
                    ((Emitter) GameState.emitters[GameState.pieceSlot]).spawn(x, y,
                        (((rand) & 0x1FF) - 256) * 32 >> 8,
                        -112, 20, rand >> 9 & 0x3);
                }

                fullRows++;
            }
            block += this.columns;
        }

        // The number of full rows
        return fullRows;
    }

    // Place a brick.
    public final boolean placeBlock(int x, int y, int length, int color)
    {
        // Check avail area
        if (length > 3 || y < 0 || y >= this.rows || x < 0 || x + length > this.columns)
        {
            // Rejects lengths over 3 and any span that leaves the field.
            return false;
        }

        // Scan area.
        int index = y * this.columns + x;
        for (int i = 0; i < length; i++)
        {
            // Any filled cell in the span rejects the brick without changing the grid.
            if (this.cells[index + i] != 0)
                return false;
        }

        // Place brick
        this.cells[index] = 0x80000 | (color << 4) | length;
        // Uses the same encoding as placePiece: a head, then 0x8000F continuations.
        for (int i = 1; i < length; i++)
            this.cells[index + i] = 0x8000F;

        return true;
    }

    // Fill empty cells around the actor and spawn dust.
    public final boolean fillAround(Actor other)
    {
        // Fills up to 6 empty cells near other with single-cell bricks, scanning bottom-up from
        // five rows below its top-left cell; returns true on overlap even if nothing was filled.
        if (!collidesWith(other))
        {
            return false;
        }
        // Relative to the field
        int ax = other.x;
        int ay = other.y;

        ax -= this.x - hitBox[2];
        ay -= this.y - hitBox[3];

        // Find left, right columns
        int column = (ax * 48 >> 8) / 12;
        int firstRow = (ay * 48 >> 8) / 13;
        // Up to six rows, from firstRow to firstRow + 5, capped at the last row.
        int scanHeight = firstRow + 5 < rows ?
        	firstRow + 5 : rows-1;
        // Columns run from column - 3 up to but not including column + 3, which is six columns,
        // clipped to the field.
        int leftColumn = column - 3;
        int rightColumn = column + 3;
        if (leftColumn < 0) {
            leftColumn = 0;
        }
        if (rightColumn > this.columns) {
            rightColumn = this.columns;
        }

        // Spawn sparks
        int count = 0;
        int index = scanHeight * this.columns;
        // The color field is set to blockColors.length, with length 1.
        int tile = 0x80000 | (GameState.blockColors.length << 4) | 1;

        // Scan
        for (int i = scanHeight; i >= firstRow; i--)
        {
            for (int j = leftColumn; j < rightColumn; j++)
            {
                // Place a block
                if (this.cells[index + j] == 0)
                {
                    this.cells[index + j] = tile;
                    count++;

                    // Spawn a particle
                    int x = (this.x - sizes[4]) + 32 + (j * 64);
                    int y = (this.y - sizes[3]) + 34 + (i * 69);
                    // Dust velocity uses bits 0–8 and 12–20 of each random value, each as
                    // -256..255 scaled by 96/256.
                    int rand = random.nextInt();
                    Emitter emitter = (Emitter) GameState.emitters[GameState.dustSlot];
                    emitter.spawn(x, y, (((rand) & 0x1FF) - 256) * 96 >> 8,
                                  ((((rand) & 0x1FF000) >> 12) - 256) * 96 >> 8, 20, rand & 0xF);

                    // Another
                    rand = random.nextInt();
                    emitter.spawn(x, y, (((rand) & 0x1FF) - 256) * 96 >> 8,
                                  ((((rand) & 0x1FF000) >> 12) - 256) * 96 >> 8, 20, rand & 0xF);
                }

                // Limit
                if (count >= 6)
                {
                    break;
                }
            }
            index -= this.columns;

            // Limit
            if (count >= 6)
            {
                // The same limit ends the row loop, so at most 6 cells are filled per call.
                break;
            }
        }

        return true;
    }

    // Remove a brick.
    public final void removeBlock(int x, int y)
    {
        // Find row beginning
        int index = y * this.columns + x;
        // Empty cells are ignored; otherwise a walk left over continuation cells finds the head.
        // For a length-3 brick in columns 4–6, removeBlock(6, y) steps back to 4 and clears 4, 5
        // and 6.
        if (this.cells[index] == 0)
        {
            return;
        }
        while ((this.cells[index] & 0xF) == 0xF)
        {
            index--;
        }

        // Get brick length
        int length = this.cells[index] & 0xF;
        for (int i = 0; i < length; i++)
        {
            this.cells[index + i] = 0;
        }
    }

    // Remove bricks around point.
    public final void clearArea(Actor other, int radius)
    {
        int ax;
        int ay;
        int bx;
        int by;

        // Check collision
        if (intersects(other))
        {
            // Find Left point
            ax = other.x - (x - hitBox[2]);
            // Top-left of other relative to the field; the square of radius cells is then centered
            // by subtracting radius / 2.
            ay = other.y - (y - hitBox[3]);

            // Find corresponding cell
            ax = ((ax * 48 >> 8) / 12) - (radius >> 1);
            ay = ((ay * 48 >> 8) / 13) - (radius >> 1);
            bx = radius;
            by = radius;

            // Clip to the field
            if (ax < 0)
            {
                // Clips the square to the field: radius 5 around column 1 starts at -1, so it
                // becomes columns 0–3 (bx = 4).
                bx += ax;
                ax = 0;
            }
            else
            {
                if (ax + bx > this.columns)
                    bx = this.columns - ax;
            }
            if (ay < 0)
            {
                by += ay;
                ay = 0;
            }
            else
            {
                if (ay + by > this.rows)
                    by = this.rows - ay;
            }

            // Clear rows
            for (int y = 0; y < by; y++)
            {
                // Inside these loops, x and y are the local counters, not the actor position.
                int index = (ay + y) * this.columns;

                // Columns
                for (int x = 0; x < bx; x++)
                {
                    // Skip empty
                    int i = index + x + ax;
                    if (this.cells[i] == 0)
                    {
                        continue;
                    }

                    // Find row beginning
                    while ((this.cells[i] & 0xF) == 0xF)
                    {
                        // A brick reaching into the square is cleared whole, including cells
                        // outside it; its later cells are then seen as empty.
                        i--;
                    }

                    // Get brick length
                    int length = this.cells[i] & 0xF;

                    // Remove the brick
                    i += length;
                    for (int t = i - length; t < i; t++)
                    {
                        this.cells[t] = 0;
                    }
                }
            }
        }
    }
}
