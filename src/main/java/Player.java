/*
 * Drives one actor in three modes chosen by type: type 0 is steered through moveLeft, moveRight,
 * jump and pushUp and runs a five-state animation machine, while types 1 and 2 fly on their own
 * between their spawn point and cells of GameState.field, then remove or place blocks there. Each
 * tick update runs the type's logic, then shared physics (gravity, damping, masked collision,
 * field collision) and finally Actor.update. paint draws the frame picked by baseFrame and
 * animPos. setType must run first to load bits and contact, and setSpriteSet must run before
 * update, which reads sheet without a null check.
 */
import javax.microedition.lcdui.Graphics;

public final class Player extends Actor {

    // --- Public player state fields ---
    public int animPos;
    public int baseFrame;
    public boolean facingLeft;
    /**
     * When true, a rising type 0 actor emits sparks each tick and jump uses a 320/256 larger
     * impulse.
     */
    public boolean sparksOn = false;
    /**
     * For type 0 this indexes the per-state tables below and is changed through setState; types 1
     * and 2 use 0 to wait, 1 to glide, 2 to act on the field and 3 after knockback.
     */
    public int state;

    // --- Private animation/movement state ---
    private int aimX, aimY;
    /**
     * A glide runs from origin to aim; progress climbs from 0 to 65536 by stepSize each tick.
     */
    private int originX, originY;
    private int progress;
    private int stepSize;

    // --- Field position trackers ---
    private int cellCol, cellRow;
    /**
     * Field trips left before heading home; once it goes negative the next glide targets spawnX
     * and spawnY.
     */
    private int burstCount;

    // --- Sprite data ---
    private SpriteSheet sheet;

    // --- Configuration per type ---
    private static int[] startBits = {797, 4096, 4096};
    /**
     * Damping factors in 8.8 fixed point, so 208 keeps about 81 percent of the speed each tick.
     */
    private static final int[] slideDamping = {208, 227, 227};
    private static final int[] groundDamping = {160, 227, 227};
    private static final int[] walkAccel = {14, 14, 14};
    private static final int[] runAccel = {14, 14, 14};
    private static final int[] jumpImpulse = {128, 128, 128};

    /**
     * Copied into sparkKind by setType.
     */
    private static final int[] moveRanges = {0, (3 * 80), (3 * 80)};
    private static final int[] hitMasks = {0, 0x20, 0x20};
    /**
     * These three tables are indexed by state (0 to 4), not by type.
     */
    private static final boolean[] wrapsAround = new boolean[] {true, false, false, true, false};
    private static final boolean[] accelerates = new boolean[] {true, false, false, false, false};
    private static final boolean[] usesAltFrame = new boolean[] {true, true, true, false, false};

    // -------------------------------------------------------------------------
    // Constructor and cleanup
    // -------------------------------------------------------------------------

    public Player() {
        // Kind 1 marks this class; update checks for kind 2 on other actors before casting them to
        // Entity.
        super.kind = 1;
        state = 0;
    }

    public final void releaseSheet() {
        sheet = null;
    }

    // -------------------------------------------------------------------------
    // Update logic
    // -------------------------------------------------------------------------

    public final void update() {
        if (super.active) {
            if (type == 0) {
                // --- Player (hero) update ---
                if (sparksOn && velY < 0) {
                    int randVal = Sprite.random.nextInt();
                    Emitter emit = (Emitter) GameState.emitters[GameState.sparkSlot];
                    // Bits 2 to 10 give 0 to 511, shifted to -256..255, and times 256/4 then >>8
                    // divides by 4, so the spark's horizontal speed differs from velX by -64 to
                    // 63.
                    int partVX = velX + ((((randVal >> 2) & (256 * 2 - 1)) - 256) * 256 / 4 >> 8);
                    emit.spawn(x, y, partVX, velY, 1, randVal & 3);
                }

                // State 0 falls to 3 once grounded and slower than 4, states 1 and 4 drop to 0
                // when falling, state 2 counts down its stun timer, and state 3 returns to 0 above
                // speed 4.
                switch (state) {
                case 0:
                    if (Math.abs(velX) < 4 && super.grounded) {
                        setState(3);
                    }
                    break;
                case 1:
                case 4:
                    if (velY > 0) setState(0);
                    break;
                case 2:
                    timer--;
                    if (timer < 0) { setState(3); break; }
                    // During stun the actor faces against its motion: moving left clears
                    // facingLeft.
                    if (velX < -3) facingLeft = false;
                    else if (velX > 3) facingLeft = true;
                    break;
                case 3:
                    if (Math.abs(velX) > 4) setState(0);
                    break;
                }

                // animPos counts 64 units per frame: accelerating states advance by ground speed,
                // the rest by a fixed half frame per tick, and state 3 on a carrier holds frame 0.
                if (accelerates[state]) {
                    if (super.grounded) animPos += velX;
                } else {
                    if (state == 3 && super.carrier != null) animPos = 0;
                    else animPos += 32;
                }

                // With 4 frames the valid range is 0..255; wrapping states loop, others clamp to
                // the last frame.
                int numFrames = sheet.frames[baseFrame].length;
                if (wrapsAround[state]) {
                    if (animPos < 0) animPos += numFrames << 6;
                    if (animPos >= numFrames << 6) animPos -= numFrames << 6;
                } else {
                    if (animPos < 0) animPos = 0;
                    if (animPos >= numFrames << 6) animPos = (numFrames - 1) << 6;
                }

                // A pending push is applied once, only when not standing on a carrier. Kind 2
                // targets get data[0] cleared; type 2 ones also hand data[1] and data[2] to
                // GameState as the restore point before changeState(1).
                if (pushTarget != null) {
                    if (super.carrier == null) {
                        pushTarget.pushBy(this, 0, -pushOffset);
                        if (pushTarget.kind == 2) {
                            ((Entity) pushTarget).data[0] = 0;
                            if (pushTarget.type == 2) {
                                GameState.restoring = true;
                                GameState.savedX = ((Entity) pushTarget).data[1];
                                GameState.savedY = ((Entity) pushTarget).data[2];
                                GameState.changeState(1);
                            } else if (GameState.cheatOn) {
                                GameState.changeState(9);
                            }
                        }
                        pushTarget = null;
                    }
                } else {
                    // While standing on a type 2 entity the current restore point is written back
                    // into it each tick.
                    if (super.carrier != null && super.carrier.kind == 2 &&
                        super.carrier.type == 2) {
                        ((Entity) super.carrier).data[1] = GameState.savedX;
                        ((Entity) super.carrier).data[2] = GameState.savedY;
                    }
                }

            } else if (type == 1 || type == 2) {
                // --- Type 1 and 2 update ---
                switch (state) {
                case 0:
                    animPos++;
                    timer--;
                    // timer keeps going below zero, so if no cell is found the search repeats
                    // every later tick.
                    if (timer < 0) {
                        boolean foundTarget = false;
                        if (GameState.field != null) {
                            if (burstCount >= 0) {
                                if (type == 1) {
                                    int colStart, colIndex;
                                    // Type 1 picks a random column and scans it top to bottom in
                                    // steps of columns; the first filled cell becomes the target,
                                    // aimed at its horizontal centre (cells are 64 wide and 69
                                    // tall). An empty column yields no target.
                                    colIndex = colStart = (Sprite.random.nextInt() & 255) % GameState.field.columns;
                                    for (int row = 0; row < GameState.field.rows; row++) {
                                        if (GameState.field.cells[colIndex] != 0) {
                                            cellCol = colStart;
                                            cellRow = row;
                                            aimX = (GameState.field.x - GameState.field.sizes[4]) + 64 * colStart + 32;
                                            aimY = (GameState.field.y - GameState.field.sizes[3]) + 69 * row;
                                            foundTarget = true;
                                            break;
                                        }
                                        colIndex += GameState.field.columns;
                                    }
                                } else {
                                    // Type 2 picks a column up to columns-2 and scans from row 1,
                                    // needing a filled cell below row 2 whose upper-right
                                    // neighbour is empty; it aims at that cell's right edge one
                                    // row up.
                                    int colStart = (Sprite.random.nextInt() & 255) % (GameState.field.columns - 1);
                                    int blockIndex = colStart + GameState.field.columns;
                                    for (int row = 1; row < GameState.field.rows; row++) {
                                        if (GameState.field.cells[blockIndex] != 0 && row > 2 &&
                                            GameState.field.cells[blockIndex + 1 - GameState.field.columns] == 0) {
                                            cellCol = colStart;
                                            cellRow = row - 1;
                                            aimX = (GameState.field.x - GameState.field.sizes[4]) + 64 * colStart + 64;
                                            aimY = (GameState.field.y - GameState.field.sizes[3]) + 69 * (row - 1);
                                            foundTarget = true;
                                            break;
                                        }
                                        blockIndex += GameState.field.columns;
                                    }
                                }
                            } else {
                                aimX = super.spawnX;
                                aimY = super.spawnY;
                                foundTarget = true;
                            }
                            if (foundTarget) {
                                originX = x;
                                originY = y;
                                int dx = aimX - originX;
                                int dy = aimY - originY;
                                // stepSize is 2^28/dist, so a glide lasts about dist/4096 ticks in
                                // sqrtFixed units; zero distance gives 65536 and arrives in one
                                // tick.
                                int dist = (int) Sprite.sqrtFixed(dx * dx + dy * dy);
                                if (dist > 0) stepSize = (int)(0x10000000L / dist);
                                else stepSize = 65536;
                                progress = 0;
                                state = 1;
                            }
                        }
                    }
                    break;
                case 1:
                    int moveDX = aimX - originX;
                    int moveDY = aimY - originY;
                    // On field trips type 1 stops 640 units above the target, and the dust column
                    // later spans that gap.
                    if (type == 1 && burstCount >= 0) moveDY -= (10 * 64);
                    progress += stepSize;
                    // Returning home resets burstCount to 1 or 2 and waits 256 to 511 ticks; a
                    // field arrival uses up one trip and starts the 20-tick action.
                    if (progress > 65536) {
                        progress = 65536;
                        if (burstCount < 0) {
                            burstCount = 1 + (Sprite.random.nextInt() & 1);
                            state = 0;
                            timer = 256 + (Sprite.random.nextInt() & 255);
                        } else {
                            burstCount--;
                            state = 2;
                            timer = 20;
                            if (type == 1) {
                                ((Emitter) GameState.emitters[GameState.dustSlot])
                                    .spawnBetween(aimX, aimY - (10 * 64), aimX, aimY, 10, 8);
                            }
                        }
                    }
                    // progress>>8 runs 0..256, and the approxCos result acts as an 8.8 factor on
                    // the full offset.
                    int cosVal = Sprite.approxCos(progress >> 8);
                    x = originX + (moveDX * cosVal >> 8);
                    y = originY + (moveDY * cosVal >> 8);
                    velX = 0; velY = 0;
                    animPos += 2;
                    break;
                case 2:
                    timer--;
                    // From timer 20 down to 11 the actor animates (type 2 also puffs); at 10 it
                    // acts once, and below 0 it returns to state 0 with timer already negative, so
                    // the next target is sought on the following tick.
                    if (timer == 10) {
                        if (type == 1) {
                            GameState.field.removeBlock(cellCol, cellRow);
                            Display.vibrate(200);
                            int v0, v;
                            v0 = Sprite.random.nextInt();
                            Emitter emit = (Emitter) GameState.emitters[GameState.hitSlot];
                            // Bits 4 to 12 and 13 to 21 each give -256..255, scaled by 48/256 to
                            // about -48..47.
                            emit.spawn(aimX, aimY, (((v0 >> 4) & 0x1FF) - 256) * 48 >> 8,
                                  (((v0 >> 13) & 0x1FF) - 256) * 48 >> 8, 1, v0 >> 2 & 3);
                            v = Sprite.random.nextInt();
                            emit = (Emitter) GameState.emitters[GameState.hitSlot];
                            emit.spawn(aimX, aimY, (((v >> 4) & 0x1FF) - 256) * 48 >> 8,
                                  (((v >> 13) & 0x1FF) - 256) * 48 >> 8, 1, v >> 2 & 3);
                        } else {
                            // The block is placed only if both cell (cellCol, cellRow) and the
                            // cell to its right are still empty.
                            int index = cellCol + cellRow * GameState.field.columns;
                            if (GameState.field.cells[index] == 0 &&
                                GameState.field.cells[index + 1] == 0) {
                                GameState.field.placeBlock(cellCol, cellRow, 2,
                                        (Sprite.random.nextInt() & 0xFF) % 3);
                            }
                        }
                    } else if (timer > 10) {
                        animPos += 4;
                        if (type == 2) {
                            int v = Sprite.random.nextInt();
                            Emitter emit = (Emitter) GameState.emitters[GameState.puffSlot];
                            emit.spawn(x, y, (((v >> 4) & 0x1FF) - 256) * 64 >> 8,
                                  ((v >> 13) & 255) * 48 >> 8, 1, v >> 2 & 1);
                        }
                    }
                    if (timer < 0) state = 0;
                    break;
                case 3:
                    // Knocked-back types 1 and 2 puff on every other tick.
                    if ((GameState.tick & 1) != 0) {
                        int v = Sprite.random.nextInt();
                        Emitter emit = (Emitter) GameState.emitters[GameState.puffSlot];
                        emit.spawn(x, y, (((v >> 4) & 0x1FF) - 256) * 64 >> 8,
                              ((v >> 13) & 255) * 48 >> 8, 1, v >> 2 & 1);
                    }
                    break;
                }
            }

            // Held actors skip physics and only clear dirty.
            if (heldBy == null) {
                if ((bits & 256) != 0) velY += gravity;
                x += velX;
                y += velY;
                if ((bits & 0x200) != 0) {
                    // 8.8 damping with a cut-off: any speed below 8 snaps to 0 so drift ends.
                    velX = velX * groundDamping[type] >> 8;
                    velY = velY * slideDamping[type] >> 8;
                    if (Math.abs(velX) < 8) velX = 0;
                    if (Math.abs(velY) < 8) velY = 0;
                }
                // grounded is false from here unless collidesWithMask sets it, so the landing
                // branch below depends only on this tick's collision.
                super.grounded = false;

                // Types 1 and 2 start with contact 0, so this runs only after knockback sets bit
                // 1.
                if ((super.contact & 1) != 0 && collidesWithMask(hitMasks[type])) {
                    if (type == 1 || type == 2) {
                        // A grounded hit shakes the screen, emits 6 hit and 12 debris particles
                        // plus a burst, deactivates the actor, adds 1000 score in phase 0 and
                        // bumps levelCounts[3]; otherwise only 4 debris particles trail the
                        // motion.
                        if (super.grounded) {
                            GameState.shake(64, 64);
                            for (int k = 0; k < 6; k++) {
                                int v = Sprite.random.nextInt();
                                Emitter emit = (Emitter) GameState.emitters[GameState.hitSlot];
                                emit.spawn(x, y, ((v & 0x1FF) - 256) * 128 >> 8,
                                      ((((v & 0x1FF000) >> 12) - 256) * 128 >> 8), 20, 0);
                            }
                            for (int k = 0; k < 12; k++) {
                                int v = Sprite.random.nextInt();
                                Emitter emit = (Emitter) GameState.emitters[GameState.debrisSlot];
                                emit.spawn(x, y, ((v & 0x1FF) - 256) * 96 >> 8,
                                      ((((v & 0x1FF000) >> 12) - 256) * 96 >> 8), 20, 0);
                            }
                            ((Emitter) GameState.emitters[GameState.burstSlot])
                                    .burst(x, y, (1 << 7), (1 << 9));
                            super.active = false;
                            if (GameState.phase == 0) GameState.score += 1000;
                            GameState.setLevelCount(3, GameState.levelCounts[3] + 1, true);
                        } else {
                            for (int k = 0; k < 4; k++) {
                                int v = Sprite.random.nextInt();
                                Emitter emit = (Emitter) GameState.emitters[GameState.debrisSlot];
                                emit.spawn(x, y, velX + ((((v & 0x1FF) - 256) * 48) >> 8),
                                      velY + ((((v & 0x1FF000) >> 12) - 256) * 96 >> 8), 20, 0);
                            }
                        }
                    }
                }

                if ((bits & 4) != 0) GameState.field.resolveCollision(this);
                if (super.contact != 0) dirty = true;
                // On a carrier the frame offset comes from row baseFrame+1, or +2 when facing left
                // in alt-frame states.
                if (super.carrier != null) {
                    if (usesAltFrame[state]) {
                        super.frameX = sheet.offsets[baseFrame + (facingLeft ? 2 : 1)][0];
                        frameY = sheet.offsets[baseFrame + (facingLeft ? 2 : 1)][1];
                    } else {
                        super.frameX = sheet.offsets[baseFrame + 1][0];
                        frameY = sheet.offsets[baseFrame + 1][1];
                    }
                }
                super.update();
            } else {
                dirty = false;
            }
        }
        // Cleared on every call, even when inactive, so a push never carries over to a later tick.
        pushTarget = null;
    }

    public final void paint(Graphics g, boolean bg) {
        // Held actors are skipped in the background pass only.
        if (bg && heldBy != null) return;
        if (super.active && visible && sheet != null) {
            switch (type) {
            case 0:
                // Alt-frame states keep the left-facing row right after baseFrame; the column is
                // animPos>>6.
                if (usesAltFrame[state]) {
                    sheet.draw(g, drawX, drawY,
                            sheet.frames[baseFrame + (facingLeft ? 1 : 0)][animPos >> 6], 0);
                } else {
                    sheet.draw(g, drawX, drawY, sheet.frames[baseFrame][animPos >> 6], 0);
                }
                break;
            case 1:
            case 2:
                // Types 1 and 2 alternate between frames 0 and 1 every 4 animPos units.
                sheet.draw(g, drawX, drawY, sheet.frames[baseFrame][animPos >> 2 & 1], 0);
                break;
            }
        }
        super.paint(g, bg);
    }

    // -------------------------------------------------------------------------
    // Movement logic
    // -------------------------------------------------------------------------

    public final void moveLeft() {
        if (state != 2) {
            // Input is ignored during stun; the grounded and airborne accelerations come from
            // separate tables.
            if (super.grounded) velX -= runAccel[type]; else velX -= walkAccel[type];
            facingLeft = true;
        }
    }

    public final void moveRight() {
        if (state != 2) {
            if (super.grounded) velX += runAccel[type]; else velX += walkAccel[type];
            facingLeft = false;
        }
    }

    public final void jump() {
        if (state != 2) {
            if (super.grounded) {
                // The impulse is 128, or 128*320>>8 = 160 with sparks; state 1 is entered even
                // when airborne.
                if (!sparksOn) velY -= jumpImpulse[type];
                else velY -= jumpImpulse[type] * 320 >> 8;
            }
            if (state != 1) setState(1);
        }
    }

    public final void pushUp(int amount) {
        // Only works while not rising; amount is 8.8, so 256 gives the full jump impulse of 128.
        if (state != 2 && velY >= 0) {
            velY -= jumpImpulse[type] * amount >> 8;
            super.grounded = false;
        }
    }

    public final void setState(int newState) {
        // Setting the current state again does nothing, so animPos is not restarted.
        if (state != newState) {
            state = newState;
            switch (state) {
            case 0: baseFrame = 0; break;
            case 1: baseFrame = 4; break;
            // Stun lasts 11 ticks: timer goes 9 down to -1 before update switches to state 3.
            case 2: baseFrame = 2; timer = 10; break;
            case 3: baseFrame = 7; break;
            case 4: baseFrame = 6; break;
            }
            animPos = 0;
        }
    }

    public final void respawn() {
        if (type != 0) {
            // Only types 1 and 2 respawn, with 1 to 4 trips, a 32-tick wait, and setType restoring
            // the bits that knockback replaced.
            setPosition(spawnX, super.spawnY, false);
            burstCount = 1 + (Sprite.random.nextInt() & 3);
            state = 0;
            timer = 32;
            velX = 0; velY = 0;
            setType(type);
            super.active = true;
            for (int n = 0; n <= 8; n++) {
                int v = Sprite.random.nextInt();
                Emitter emit = (Emitter) GameState.emitters[GameState.sparkSlot];
                // Nine sparks spread about sizes[4] to each side of x ((0..31)-16, times
                // sizes[4]>>4) and up to sizes[3] above y.
                emit.spawn(x + ((((v >> 22) & 0x1F) - 16) * sizes[4] >> 4),
                      y - ((((v >> 27) & 0x1F) * sizes[3]) >> 5),
                      (((v >> 4) & 0x1FF) - 256) * 48 >> 8,
                      (((v >> 13) & 0x1FF) - 256) * 48 >> 8,
                      1, v >> 2 & 3);
            }
        }
    }

    public final boolean collidesWith(Actor other) {
        return false;
    }

    /**
     * contact must be updated with bits, since update reads it for collision tests.
     */
    public final void setType(int t) {
        super.setType(t);
        bits = startBits[t];
        sparkKind = moveRanges[t];
        super.contact = bits & 127;
    }

    /**
     * Kept here as well because update and paint read frames and offsets from this sheet.
     */
    public final void setSpriteSet(SpriteSheet newSheet, int anim, boolean keepAnim) {
        this.sheet = newSheet;
        super.setSpriteSet(newSheet, anim, keepAnim);
    }

    /**
     * Velocity starts as displacement from the anchor, then a push away from other is added,
     * scaled by fracDist = ((reach-dist)<<8)/reach: 256 at distance 0, 0 at reach; reach 100 and
     * dist 25 give 192.
     */
    public final void knockback(int force, int reach, Actor other) {
        int frameScale = 256;
        switch (type) {
        case 0:
            setState(2);
            // The hero gets a quarter-strength push and enters stun.
            frameScale = 64;
            break;
        case 1:
        case 2:
            // 0x1301 turns on gravity, damping and contact bit 1 and drops field collision; state
            // 3 is set directly, so baseFrame stays as it was.
            bits = 0x1301;
            super.contact = bits & 127;
            state = 3;
            break;
        }

        velX = x - anchorX;
        velY = y - anchorY;

        int dirX, dirY;
        int dist = (int) Sprite.sqrtFixed(force) >> 8;
        int fracDist = (reach - dist << 8) / reach;
        dirX = (x - other.x) * fracDist;
        dirY = (y - other.y) * fracDist;

        // At distance zero there is no direction, so no push and no particles.
        if (dist > 0) {
            dirX /= dist;
            dirY /= dist;
            velX += dirX * frameScale >> 8;
            velY += dirY * frameScale >> 8;

            for (int k = 0; k < 6; k++) {
                int v = Sprite.random.nextInt();
                Emitter emit = (Emitter) GameState.emitters[GameState.debrisSlot];
                emit.spawn(x, y, dirX + ((((v & 0x1FF) - 256) * 32) >> 8),
                      dirY + ((((v & 0x1FF000) >> 12) - 256) * 32 >> 8), 20, 0);
            }
        }
    }
}
