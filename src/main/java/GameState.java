/*
 * Holds one level of a block-dropping platform game in static state. layoutFor() builds the brick
 * field, emitters, hero, enemies and checkpoint. update() runs once a frame, only while this
 * sprite is Display.current: it reads the keys, moves the hero, drops pieces, settles enemy
 * contacts and advances particles until phase leaves 0. render() then paints the field, the
 * actors, the particles and the score. Level progress, the score tables and the achievements are
 * kept in record stores through Engine.readInts and Engine.writeInts, and checkEnd() decides after
 * each level whether play goes on or the final score is entered.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game: the level and its actors, the keys, the score, the saved game, the score tables
// and the achievements.
public final class GameState extends Sprite
{
    public static SpriteSheet bricksSheet;
    public static BlockField field;
    /**
     * Eight particle emitters, one per slot index below; layoutFor() fills every slot.
     */
    public static Actor[] emitters = new Actor[8];
    public static int sparkSlot = 0;
    public static int hitSlot = 1;
    public static int debrisSlot = 2;
    public static int dustSlot = 3;
    public static int puffSlot = 4;
    public static int burstSlot = 5;
    public static int blockSlot = 6;
    public static int pieceSlot = 7;
    // The hero, then the enemies.
    public static Player[] actors = new Player[0];

    // Colour theme: index of MenuScreen.palette and of the colours below.
    public static int colorSet;
    /**
     * Indexed by colorSet, which is level % 4, so themes repeat every four levels.
     */
    public static final int[] backColors = {0x102040, 0x183010, 0x301010, 0x282010};
    public static final int[] textColors = {0x5070D0, 0x60A040, 0xC05040, 0xA08850};
    public static final int[] blockColors = {0xD84838, 0x3C8CDC, 0xE8C038};
    // Pieces: runs (one a row), width, height, colour, then each run's length and x offset.
    public static final int[][] c_pieces = {
        {1, 3, 1, 0, 3, 0},
        {1, 2, 1, 1, 2, 0},
        {2, 2, 2, 2, 2, 0, 2, 0},
        {2, 3, 2, 0, 1, 1, 3, 0},
        {2, 2, 2, 1, 1, 0, 2, 0},
    };
    /**
     * Index into c_pieces; dropPiece() picks a new one at random after each drop.
     */
    public static int pieceType;
    // The piece has a place to land / may be dropped.
    public static boolean pieceCanLand;
    /**
     * Goes false for six frames after a drop; update() counts it back to true.
     */
    public static boolean canDrop;
    // 0 playing, 2 lost, 3 won
    public static int phase;
    public static int score;
    public static int tick;
    public static boolean restoring;
    public static boolean cheatOn;
    // The hero's place kept by the checkpoint.
    public static int savedX;
    public static int savedY;
    // [3] enemies destroyed in this level
    public static int[] levelCounts = new int[4];
    // Achievement counters: [1] rows placed, [2] enemies destroyed.
    public static int[] counters = new int[4];
    public static int savedGame;
    public static int lastDifficulty;
    // Hints shown; the pause menu can turn them off.
    public static boolean showHints;
    // Achievements won, bit i for record i.
    public static int achievementsWon;
    // Achievement records of 7: name text, counter, points, goal, -, -, hidden.
    public static final int[] achievements = {
        62, 1, 10, 10, 0, 0, 0,
        63, 1, 20, 100, 0, 0, 0,
        64, 2, 30, 5, 0, 0, 0,
    };
    /**
     * Records in achievements; e.g. record 2 reads counter 2 and is won when it reaches 5.
     */
    public static final int achievementCount = 3;
    // The score table shown: scores and names.
    public static int[] tableScores = new int[5];
    public static Object[] tableNames = new Object[5];
    // Levels in a world.
    public static final int levelsPerWorld = 5;
    /**
     * [0] and [1] are the world x and y shown at the screen's left and top; Display.toScreenX/Y
     * subtract them.
     */
    public static int[] layoutMetrics = new int[6];
    public static int leftPad;
    public static int rightPad;

    /**
     * Two worlds of five levels each.
     */
    private static final int LEVELS = 2 * levelsPerWorld;
    // Fall a frame per frame: the fastest fall stays shorter than an actor, so none passes through a brick.
    private static final int GRAVITY = 12;
    /**
     * Ints per score-table entry: the score, the name length, then up to 16 name characters, one
     * per int.
     */
    private static final int ENTRY = 18;
    /**
     * Sheets 0 to 5: the hero, the two enemy kinds, two particle sheets and the checkpoint.
     */
    private static final SpriteSheet[] sheets = new SpriteSheet[6];
    private static Player hero;
    private static Entity checkpoint;
    private static Actor cursor;
    private static int level;
    private static int difficulty;
    private static int levelScore;
    private static int dropTimer;
    private static int frames;

    // Load the game's sheets and tune, and the achievements won.
    public static void loadAssets() throws IOException
    {
        // Sheet entries 0 to 5 of the archive fill sheets, and its tune becomes sound 13 at volume
        // 20.
        Engine engine = Engine.load("/game", null, false, 0);
        engine.loadSprites(5, 0, sheets);
        Cleanup.bind(13, engine, 20);
        int[] won = new int[1 + counters.length];
        // The record holds the won bits, then the counters; without a record every value stays 0.
        Engine.readInts("ach", won);
        achievementsWon = won[0];
        System.arraycopy(won, 1, counters, 0, counters.length);
        game = new GameState();
    }

    public static void resetState()
    {
        phase = 0;
        tick = 0;
        frames = 0;
        restoring = false;
        // Fresh per-level counts, so enemies destroyed in an earlier level do not count toward
        // winning this one.
        levelCounts = new int[4];
    }

    // Build the level for a screen 'screenHeight' high.
    public static void layoutFor(int screenHeight)
    {
        // E.g. a 240x320 screen with a 16 px bottom bar gives (320 - 16 - 8) / 13 = 22 rows of 13
        // px and 240 / 12 - 1 = 19 columns of 12 px.
        int rows = (screenHeight - Display.bottomBar - 8) / 13;
        int columns = Display.width / 12 - 1;
        layoutMetrics = new int[6];
        // Centres the field: with 19 columns, 240 - 228 = 12 px are left over, and the half of
        // that, 6 px, is 32 units, so the origin is -32.
        layoutMetrics[0] = -((Display.width - columns * 12) / 2 * 256 / 48);
        field = new BlockField();
        field.setSize(columns, rows);
        field.setTileSheet(bricksSheet, 0, false);
        field.active = field.visible = true;
        field.setPosition(field.sizes[4], field.sizes[3] + 48);
        int left = 0;
        int top = 48;
        // Fills the bottom three rows; masking to 16 bits keeps the remainders non-negative, and
        // rand % 5 != 0 fills about four cells in five.
        for (int r = rows - 3; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int rand = Sprite.random.nextInt() & 0xFFFF;
                if (rand % 5 != 0) {
                    field.placeBlock(c, r, 1 + rand % 3, (rand >> 4) % 3);
                }
            }
        }
        for (int i = 0; i < emitters.length; i++) {
            Emitter e = new Emitter();
            e.setCount(48);
            // Spark, dust and puff particles come from sheet 3, the rest from sheet 4.
            e.setSpriteSet(sheets[i == sparkSlot || i == dustSlot || i == puffSlot ? 3 : 4], 0, false);
            // The puff falls by -24 and so rises, spark and dust fall lightly at 8, and the rest
            // at 48; every emitter keeps 240/256 of its speed each frame.
            e.setState(i == puffSlot ? -24 : i == sparkSlot || i == dustSlot ? 8 : 48);
            e.speedKept = 240;
            e.visible = true;
            emitters[i] = e;
        }
        // The hero plus one more enemy per difficulty step.
        actors = new Player[2 + difficulty];
        hero = new Player();
        hero.setType(0);
        hero.setSpriteSet(sheets[0], 0, false);
        hero.gravity = GRAVITY;
        hero.active = hero.visible = true;
        // One column is 64 units (12 px) and one row about 69 units (13 px), so the hero starts in
        // the middle column, one unit above the first row of bricks.
        hero.spawnX = left + columns / 2 * 64 + 60;
        hero.spawnY = top + (rows - 3) * 69 - 1;
        hero.setPosition(hero.spawnX, hero.spawnY, true);
        savedX = hero.x;
        savedY = hero.y;
        actors[0] = hero;
        for (int i = 1; i < actors.length; i++) {
            Player enemy = new Player();
            // Odd slots get sheet and type 1, even slots get 2; the sheet is set before respawn()
            // places the enemy.
            enemy.setSpriteSet(sheets[2 - (i & 1)], 0, false);
            enemy.type = 2 - (i & 1);
            enemy.gravity = GRAVITY;
            // Spreads enemies five columns apart, wrapping round; e.g. with 19 columns, enemy 4
            // lands in column 1.
            enemy.spawnX = left + (i * 5 % columns) * 64 + 64;
            enemy.spawnY = top + 69;
            enemy.visible = true;
            enemy.respawn();
            actors[i] = enemy;
        }
        checkpoint = new Entity();
        checkpoint.setType(2);
        checkpoint.setSpriteSet(sheets[5], 0, false);
        checkpoint.spawnX = left + 3 * 64 + checkpoint.sizes[2];
        // Four rows above the filled bricks.
        checkpoint.spawnY = top + (rows - 7) * 69;
        checkpoint.setPosition(checkpoint.spawnX, checkpoint.spawnY, true);
        checkpoint.active = checkpoint.visible = true;
        cursor = new Actor();
        // A one-unit box used to probe the field below the aiming point.
        cursor.setHitBox(0, 0, 1, 1, false);
        // A restarted level begins from the score the level started with.
        score = levelScore;
        pieceType = 0;
        canDrop = true;
        // Plays the tune loaded as sound 13, looped twice.
        Cleanup.play(13, 2);
    }

    // One frame of play; under a menu the game stands still.
    public void update()
    {
        // While a menu runs over the game, Display.current is that menu, and the game stands
        // still.
        if (this != Display.current) {
            return;
        }
        tick++;
        int keys = Display.pollKeys();
        // Bits 0x200 and 0x400 are the two keys mapped from codes -6 and -7 in Display.
        if (Display.paused || (keys & 0x600) != 0) {
            Display.paused = false;
            MenuScreen.showPauseMenu();
            return;
        }
        // LEFT (1 << 2) or digit 4 (1 << 24); the next test uses RIGHT (1 << 5) or digit 6 (1 <<
        // 26); both act while held.
        if ((Display.held & 0x1000004) != 0) {
            hero.moveLeft();
        }
        if ((Display.held & 0x4000020) != 0) {
            hero.moveRight();
        }
        // UP (1 << 1) or digit 2 (1 << 22), taken only on the frame of the press.
        if ((keys & 0x400002) != 0) {
            hero.jump();
        }
        // Aim the piece two cells ahead of the hero.
        cursor.setPosition(hero.x + (hero.facingLeft ? -160 : 128), field.y - field.sizes[3] + 1);
        // canPlacePiece is asked only when scanDown succeeds, and it uses field.column and
        // field.row.
        pieceCanLand = field.scanDown(cursor, field.rows)
            && field.canPlacePiece(pieceType, field.column, field.row);
        // FIRE (1 << 8) or digit 5 (1 << 25), while the piece has a place to land.
        if ((keys & 0x2000100) != 0 && pieceCanLand) {
            dropPiece();
        }
        if (!canDrop && --dropTimer <= 0) {
            canDrop = true;
        }
        field.update();
        int left = field.x - field.sizes[4];
        for (int i = 0; i < actors.length; i++) {
            Player a = actors[i];
            if (a.active) {
                a.update();
                // Actors of kind 1 that collide with the field are clamped between its side edges
                // and stopped at its floor.
                if (a.kind == 1 && (a.bits & 4) != 0) {
                    a.x = Math.max(left + a.sizes[4], Math.min(a.x, field.x + field.sizes[4]));
                    if (a.y >= field.y) {
                        a.setPosition(a.x, field.y, false);
                        a.velY = 0;
                        a.grounded = true;
                    }
                }
            }
            else if (i > 0 && --a.timer < -40) {
                a.respawn();
            }
        }
        touchCheckpoint();
        for (int i = 1; i < actors.length; i++) {
            Player e = actors[i];
            // Enemies in state 3 are ignored.
            if (e.active && e.state != 3 && hero.intersects(e)) {
                // With y growing downward, a falling hero whose bottom is above the enemy's bottom
                // stomps it and bounces up at -64; any other touch throws the hero back and loses
                // the level.
                if (hero.velY > 0 && hero.y < e.y) {
                    e.knockback(64 * 64, 256, hero);
                    hero.velY = -64;
                }
                else {
                    hero.knockback(64 * 64, 256, e);
                    phase = 2;
                }
            }
        }
        checkpoint.update();
        for (int i = 0; i < emitters.length; i++) {
            Emitter e = (Emitter) emitters[i];
            e.update();
            e.advance();
            e.prune();
        }
        // Level info is shown on the first frame only, with the world as level / 5.
        if (frames++ == 0) {
            MenuScreen.showLevelInfo(level, level / levelsPerWorld);
        }
        // Flag 1 goes up once the level is lost or won; resetGame() raises the same flag.
        if (phase != 0) {
            setFlag(1, true);
        }
    }

    // Land on the checkpoint from above, or push it from below.
    private static void touchCheckpoint()
    {
        // Cleared each frame, so the hero is carried only while it still stands on the checkpoint.
        hero.carrier = null;
        if (!hero.intersects(checkpoint)) {
            return;
        }
        int top = checkpoint.y - checkpoint.sizes[3];
        // Falling or still, with its bottom less than 48 units below the checkpoint's top, the
        // hero lands on it, and that spot becomes the saved place for changeState(1).
        if (hero.velY >= 0 && hero.y - top < 48) {
            hero.setPosition(hero.x, top, false);
            hero.velY = 0;
            hero.grounded = true;
            hero.carrier = checkpoint;
            savedX = hero.x;
            savedY = hero.y;
        }
        else if (hero.velY < 0) {
            // Rising into it from below pushes the checkpoint and stops the rise; Entity.update()
            // then settles it back down by 8 units a frame.
            hero.pushTarget = checkpoint;
            hero.pushOffset = 32;
            hero.velY = 0;
        }
    }

    private static void dropPiece()
    {
        // Rows are scanned only when placePiece() returns more than 0.
        int full = field.placePiece();
        score += 10;
        for (int r = 0; r < field.rows && full > 0; r++) {
            int c = 0;
            // c reaches columns only when every cell in row r is filled.
            while (c < field.columns && field.cells[r * field.columns + c] != 0) {
                c++;
            }
            if (c == field.columns) {
                for (c = 0; c < field.columns; c++) {
                    field.cells[r * field.columns + c] = 0;
                }
                // A full row is emptied for 100 points, and the burst emitter throws back the
                // actors near that row.
                score += 100;
                ((Emitter) emitters[burstSlot]).burst(field.x, field.y - field.sizes[3] + r * 69, 128, 512);
            }
        }
        // The next piece is drawn at random from the five shapes.
        pieceType = (Sprite.random.nextInt() & 0xFF) % c_pieces.length;
        canDrop = false;
        dropTimer = 6;
    }

    public void render(Graphics g)
    {
        // Painted back to front: the field, the cursor, the checkpoint and actors, then particles
        // over them and the text on top.
        field.paintTiles(g, false);
        field.paintCursor(g);
        checkpoint.paint(g, false);
        for (int i = 0; i < actors.length; i++) {
            actors[i].paint(g, false);
        }
        for (int i = 0; i < emitters.length; i++) {
            ((Emitter) emitters[i]).paint(g, true);
        }
        g.setFont(Display.font);
        g.setColor(0xFFFFFF);
        // The score goes at the top left, and the hint text 27, when enabled, at the top right.
        g.drawString(Progress.format(score, 1, null, 0).toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
        if (showHints) {
            g.drawString(Progress.format(27, null, 0).toString().replace((char) 0, ' '), Display.width - 2, 2,
                Graphics.TOP | Graphics.RIGHT);
        }
    }

    // 1: the hero goes back to the checkpoint's place; 9: the level is won.
    public static void changeState(int state)
    {
        if (state == 1) {
            hero.setPosition(savedX, savedY, true);
        }
        else if (state == 9) {
            phase = 3;
        }
    }

    public static void shake(int dx, int dy)
    {
        // The larger of the two amounts becomes the shake power.
        Display.shake(Math.max(dx, dy));
    }

    // Set level count i; the level is won when enough enemies are destroyed.
    public static void setLevelCount(int i, int value, boolean check)
    {
        levelCounts[i] = value;
        // Each call for count 3 adds one to achievement counter 2, whatever the value.
        if (i == 3) {
            setCounter(2, counters[2] + 1, true);
        }
        // The level is won at 2 + level / 2 enemies, e.g. 4 in level 5; only while phase is 0, so
        // a lost level cannot turn into a win.
        if (check && levelCounts[3] >= 2 + level / 2 && phase == 0) {
            phase = 3;
        }
    }

    // Set achievement counter i; show the achievements it wins.
    public static void setCounter(int i, int value, boolean check)
    {
        counters[i] = value;
        int won = 0;
        // Each achievement not yet won is won when its counter reaches its goal; e.g. record 0 is
        // won at 10 on counter 1.
        for (int j = 0; check && j < achievementCount; j++) {
            if ((achievementsWon & 1 << j) == 0 && counters[achievements[j * 7 + 1]] >= achievements[j * 7 + 3]) {
                won |= 1 << j;
            }
        }
        achievementsWon |= won;
        // The record is written on every call, even when nothing new is won.
        int[] record = new int[1 + counters.length];
        record[0] = achievementsWon;
        System.arraycopy(counters, 0, record, 1, counters.length);
        Engine.writeInts("ach", record);
        if (won != 0) {
            // Only the newly won bits are passed, so each achievement is announced once.
            MenuScreen.openAchievements(game, 64, true, won);
        }
    }

    public static Object achievementName(int i)
    {
        return Progress.format(achievements[i * 7], null, 0);
    }

    // Achievement i's icon: 2 won, 1 not won.
    public static TextBox achievementIcon(int i, Image icons, int state)
    {
        TextBox box = new TextBox(icons);
        box.icon = state;
        return box;
    }

    // Read the saved game.
    public static void readSavedGame()
    {
        // Record layout: saved flag, level, difficulty, level score; without a record all four
        // stay 0.
        int[] saved = new int[4];
        Engine.readInts("game", saved);
        savedGame = saved[0];
        level = saved[1];
        difficulty = saved[2];
        levelScore = saved[3];
        colorSet = level % 4;
    }

    private static void save()
    {
        savedGame = 1;
        // Stores levelScore, not score, so a resumed game restarts its level with the score that
        // level began with.
        Engine.writeInts("game", new int[] {1, level, difficulty, levelScore});
    }

    // Start a new game at difficulty i.
    public static void selectDifficulty(int i, boolean fresh)
    {
        difficulty = lastDifficulty = i;
        // Without fresh, the saved level and score carry on.
        if (fresh) {
            level = 0;
            levelScore = 0;
            colorSet = 0;
            showHints = true;
        }
        save();
    }

    // After a level: go on to the next one, or end the game and take its score.
    public static boolean checkEnd()
    {
        // A won level moves on while levels remain, carrying the score; after level 9 or a loss,
        // the score goes to the table of the difficulty played.
        if (phase == 3 && level + 1 < LEVELS) {
            level++;
            levelScore = score;
            colorSet = level % 4;
            save();
            return false;
        }
        loadScoreTable(difficulty, score);
        return true;
    }

    // 0: no saved game.
    public static void setSavedGame(int mode)
    {
        savedGame = mode;
        level = 0;
        levelScore = 0;
        colorSet = 0;
        // Keeps the difficulty but resets level and score.
        Engine.writeInts("game", new int[] {mode, 0, difficulty, 0});
    }

    // The restart from the pause menu: back to the main menu.
    public static void resetGame()
    {
        game.setFlag(1, true);
    }

    // Show score table 'table'; a score that enters it asks the player's name first.
    public static void loadScoreTable(int table, int newScore)
    {
        // Five entries of 18 ints each, in one record per difficulty.
        int[] data = new int[tableScores.length * ENTRY];
        Engine.readInts("scores" + table, data);
        int at = tableScores.length;
        // Walks up while the new score beats the entry above; e.g. scores 500, 400, 300, 200, 100
        // and a new 350 give at = 2; a tie goes below the existing entry.
        while (at > 0 && newScore > data[(at - 1) * ENTRY]) {
            at--;
        }
        if (newScore > 0 && at < tableScores.length) {
            Object name;
            try {
                name = MenuScreen.pickText(null, 0, Progress.alloc(null, 16));
            }
            catch (IOException e) {
                e.printStackTrace();
                name = Progress.alloc(null, 0);
            }
            // Shifts entries at..3 down one place, dropping the last.
            System.arraycopy(data, at * ENTRY, data, (at + 1) * ENTRY, (tableScores.length - at - 1) * ENTRY);
            data[at * ENTRY] = newScore;
            data[at * ENTRY + 1] = Progress.lengthOf(name);
            for (int i = 0; i < data[at * ENTRY + 1]; i++) {
                // Stores the name one character per int after its length.
                data[at * ENTRY + 2 + i] = ((StringBuffer) name).charAt(i);
            }
            Engine.writeInts("scores" + table, data);
        }
        for (int s = 0; s < tableScores.length; s++) {
            tableScores[s] = data[s * ENTRY];
            Object name = Progress.alloc(null, 16);
            for (int i = 0; i < data[s * ENTRY + 1]; i++) {
                name = Progress.insertAt(data[s * ENTRY + 2 + i], name, i);
            }
            // An empty name is shown as "-".
            tableNames[s] = Progress.lengthOf(name) > 0 ? name : Progress.insertAt('-', name, 0);
        }
    }
}
