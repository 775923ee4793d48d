/*
 * Drives the whole game through Helper's emulated phone while reading and setting GameState's
 * static fields directly. Job tests reach each screen with key presses and item choices. Rule
 * tests call frozenGame to stop the shared game under the pause menu, then call field and actor
 * methods by hand. The static helpers chain together: fresh resets the statics and restarts the
 * midlet, startGame gets past the level card, and until polls Display.current. Name order keeps
 * the tests named rule… next to each other, so the game the first one starts can serve the rest.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game itself: play, pause, win and lose, its rules, high scores and achievements.
// Each job test starts its own phone; the rule tests share one game, frozen under the pause menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    // The running game was started by a rule test and may be used by the next one.
    private static boolean ruleGame;

    @Test
    public void playPicksDifficultyShowsLevelCardMovesHeroAndDropsPiece() throws Exception
    {
        fresh();
        Helper.choose(29);
        MenuScreen pick = Helper.waitForMenu(37, 38, 39);
        assertEquals(30, Helper.field(Helper.header(pick), "textId"));
        Helper.choose(38);
        MenuScreen card = card();
        assertTrue(Sprite.game instanceof GameState);
        assertEquals("World 1", Helper.text(card.items[0]));
        assertEquals("Level 1", Helper.text(card.items[1]));
        // The level card shows before play, yet the field already holds bricks and all three
        // actors exist: the hero at index 0 and the thieves of types 1 and 2.
        assertTrue(GameState.field.columns > 0 && filled() > 0);
        assertEquals(3, GameState.actors.length);
        assertEquals(0, GameState.actors[0].type);
        assertEquals(1, GameState.actors[1].type);
        assertEquals(2, GameState.actors[2].type);
        onGame();
        Player hero = GameState.actors[0];
        int x = hero.x;
        // After key -4 is held for 400 ms, the hero's x must have grown.
        hold(-4, 400);
        assertTrue(hero.x > x);
        // With the field cleared, the piece falls until pieceCanLand is true. The -5 press then
        // drops it, which adds 10 points and at least one filled cell.
        Arrays.fill(GameState.field.cells, 0);
        until(() -> GameState.pieceCanLand);
        int cells = filled();
        int score = GameState.score;
        Helper.press(-5);
        assertEquals(score + 10, GameState.score);
        assertTrue(filled() > cells);
    }

    @Test
    public void pauseMenuContinuesAndRestartKeepsTheSavedGame() throws Exception
    {
        startGame(38);
        // fresh set showHints to false, so starting a game at difficulty 38 must have turned it
        // on.
        assertTrue(GameState.showHints);
        Helper.press(-6);
        // Key -6 opens the pause menu over the running game object, and choosing 13 resumes play.
        MenuScreen pause = Helper.waitForMenu(13, 79, 20, 4, 12);
        assertSame(Sprite.game, pause.overlayScreen);
        Helper.choose(13);
        onGame();
        // Calling pauseApp during play also brings up the pause menu.
        Helper.midlet.pauseApp();
        Helper.waitForMenu(13, 79, 20, 4, 12);
        Helper.choose(12);
        MenuScreen ask = Helper.waitForMenu(18, 19);
        assertEquals("Leave this level and go back to the menu?", Helper.text(ask.items[0]));
        Helper.choose(18);
        Helper.waitForMenu(29);
        // Leaving with 18 keeps a saved game whose first int is 1. Choosing 29 then leads to a
        // menu that has item 13 as well as item 30.
        assertEquals(1, saved("game", 4)[0]);
        Helper.choose(29);
        Helper.waitForMenu(13, 30);
    }

    @Test
    public void winSavesNextLevelLoseRetriesOrEndsTheGame() throws Exception
    {
        startGame(37);
        // Setting phase 3 by hand ends the level as won; result skips the picture and returns the
        // menu drawn over it.
        GameState.phase = 3;
        assertEquals("Well done!", Helper.text(result().items[0]));
        Helper.press(-5);
        Helper.waitForMenu(29);
        int[] game = saved("game", 4);
        // The saved game now holds 1 and 1, and item 13 then opens the Level 2 card.
        assertEquals(1, game[0]);
        assertEquals(1, game[1]);

        Helper.choose(29);
        Helper.choose(13);
        assertEquals("Level 2", Helper.text(card().items[1]));
        onGame();
        // Phase 2 is a loss. Answering 18 replays the same level, and phase is 0 again once play
        // resumes.
        GameState.phase = 2;
        assertEquals("You lost. Try again?", Helper.text(result().items[0]));
        Helper.choose(18);
        assertEquals("Level 2", Helper.text(card().items[1]));
        onGame();
        assertEquals(0, GameState.phase);

        // A loss at score 0 answered with 19 ends the game: the saved first int drops to 0 and no
        // scores0 record is written.
        GameState.score = 0;
        GameState.phase = 2;
        result();
        Helper.choose(19);
        Helper.waitForMenu(29);
        assertEquals(0, saved("game", 4)[0]);
        assertFalse(Engine.readInts("scores0", new int[1]));
    }

    @Test
    public void highScoreAsksTheNameAndTheTableShowsIt() throws Exception
    {
        startGame(38);
        // A loss with 500 points answered with 19 leads to the name entry menu, which has item 45.
        GameState.score = 500;
        GameState.phase = 2;
        result();
        Helper.choose(19);
        MenuScreen entry = Helper.waitForMenu(45);
        // Keys -4 and -5 pressed twice build the name AB. Three presses of -3 and one of -5 then
        // cut it back to A.
        Helper.press(-4);
        Helper.press(-5);
        Helper.press(-4);
        Helper.press(-5);
        assertEquals("AB", Helper.text(entry.items[1]));
        Helper.press(-3);
        Helper.press(-3);
        Helper.press(-3);
        Helper.press(-5);
        assertEquals("A", Helper.text(entry.items[1]));
        Helper.choose(45);
        Helper.waitForMenu(29);
        // The scores1 record of difficulty 38 holds the score, then 1, then the character code of
        // A.
        assertArrayEquals(new int[] {500, 1, 'A'}, saved("scores1", 3));
        // Choosing 40 and then 38 opens the table. Its first two items are the name and the score,
        // and an empty slot's name is a dash.
        Helper.choose(40);
        Helper.choose(38);
        MenuScreen table = (MenuScreen) until(() -> headerId(Display.current) == 40);
        assertEquals("A", Helper.text(table.items[0]));
        assertEquals("500", Helper.text(table.items[1]));
        assertEquals(500, GameState.tableScores[0]);
        assertEquals("A", GameState.tableNames[0].toString());
        assertEquals("-", GameState.tableNames[1].toString());
    }

    @Test
    public void tenthRowWinsTheFirstAchievementAtOnceAndTheMenuListsIt() throws Exception
    {
        startGame(38);
        // The row counter starts at 9, so a single drop reaches 10 and shows note 61 during play;
        // the ach record then holds 1, 0, 10.
        GameState.counters[1] = 9;
        Arrays.fill(GameState.field.cells, 0);
        until(() -> GameState.pieceCanLand);
        Helper.press(-5);
        MenuScreen note = (MenuScreen) until(() -> headerId(Display.current) == 61);
        assertEquals("Place 10 rows", Helper.text(note.items[0]));
        assertEquals(1, GameState.achievementsWon);
        assertArrayEquals(new int[] {1, 0, 10}, saved("ach", 3));
        Helper.press(-5);
        onGame();
        // Leaving through pause (-6), item 12 and answer 18 returns to the main menu, where item
        // 59 opens the achievements list.
        Helper.press(-6);
        Helper.choose(12);
        Helper.choose(18);
        Helper.choose(59);
        MenuScreen list = (MenuScreen) until(() -> headerId(Display.current) == 59);
        // Each achievement title is followed by a picture item. Its TextBox shows icon 2 for the
        // won entry and icon 1 for the one not yet won.
        assertEquals("Place 10 rows", Helper.text(list.items[3]));
        assertEquals(2, ((TextBox) Helper.field(list.items[4], "box")).icon);
        assertEquals("Place 100 rows", Helper.text(list.items[5]));
        assertEquals(1, ((TextBox) Helper.field(list.items[6], "box")).icon);
    }

    // Rules, each in the shared game frozen under the pause menu.

    @Test
    public void rulePlacePieceFillsThePieceAndCountsFullRows() throws Exception
    {
        // A type 3 piece set at column 2, one row above the bottom, covers columns 2 to 4 of the
        // bottom row and column 3 of the row above. That is four cells and no full row.
        BlockField f = frozenGame();
        int bottom = f.rows - 1;
        GameState.pieceType = 3;
        f.pieceColumn = 2;
        f.pieceRow = bottom - 1;
        assertEquals(0, f.placePiece());
        assertEquals(4, filled());
        assertEquals(1, f.cells[(bottom - 1) * f.columns + 3] & 0xF);
        assertEquals(3, f.cells[bottom * f.columns + 2] & 0xF);
        assertNotEquals(0, f.cells[bottom * f.columns + 4]);
        Arrays.fill(f.cells, 0);
        // With the bottom row full except columns 2 to 4, the same piece completes it. placePiece
        // reports 1 full row but leaves it in place, so columns + 1 cells are filled.
        fillRow(bottom, 2, 3);
        assertEquals(1, f.placePiece());
        assertEquals(f.columns + 1, filled());
    }

    @Test
    public void ruleDropThatFillsARowClearsItFor100Points() throws Exception
    {
        BlockField f = frozenGame();
        int bottom = f.rows - 1;
        // The hero stands on bricks at the left, clear of the row the piece fills.
        for (int r = bottom - 2; r <= bottom; r++) {
            fillRow(r, 4, f.columns - 4);
        }
        Player hero = GameState.actors[0];
        // y is one unit above the top of row bottom-2, the same fieldTop + row * 13 * 256 / 48 - 1
        // form that the ledge test checks as the standing height.
        hero.setPosition(f.x - f.sizes[4] + 4 * 64 - 8, f.y - f.sizes[3] + (bottom - 2) * 13 * 256 / 48 - 1, true);
        hero.facingLeft = false;
        // Resuming with 13 lets the piece fall; it must come to rest in the bottom row, to the
        // right of the four brick columns.
        Helper.choose(13);
        onGame();
        until(() -> GameState.pieceCanLand);
        assertEquals(bottom, f.pieceRow);
        assertTrue(f.pieceColumn >= 4);
        // Filling the bottom row except three cells from the piece's column sets up one row the
        // drop can complete.
        fillRow(bottom, f.pieceColumn, 3);
        int cells = filled();
        Helper.press(-5);
        // The score changes on a later frame, so it is polled rather than read straight after the
        // press.
        until(() -> GameState.score != 0);
        // 110 is 10 for the drop plus 100 for the cleared row. The count expects three new cells
        // and one row removed; for example, 8 columns and 40 cells leave 35.
        assertEquals(110, GameState.score);
        assertEquals(cells + 3 - f.columns, filled());
    }

    @Test
    public void ruleHeroSteppingOffALedgeLandsOnTheBricksBelow() throws Exception
    {
        BlockField f = frozenGame();
        int bottom = f.rows - 1;
        // Two full rows at the bottom make row bottom-1 the surface to land on.
        fillRow(bottom, 0, 0);
        fillRow(bottom - 1, 0, 0);
        Player hero = GameState.actors[0];
        int fieldTop = f.y - f.sizes[3];
        for (int up = 1; up <= 4; up++) {
            // Each pass drops the hero from 'up' rows above that surface. The game is paused, so
            // only these 40 direct update calls move him.
            hero.setPosition(f.x, fieldTop + (bottom - 1 - up) * 13 * 256 / 48 - 1, true);
            for (int i = 0; i < 40; i++) {
                hero.update();
            }
            assertTrue(hero.grounded);
            // Whatever the height fallen, the hero ends one unit above the top of row bottom-1.
            assertEquals("from " + up + " rows up", fieldTop + (bottom - 1) * 13 * 256 / 48 - 1, hero.y);
        }
    }

    @Test
    public void ruleThiefOfType1TakesABrickAndType2AddsOne() throws Exception
    {
        BlockField f = frozenGame();
        fillRow(f.rows - 1, 0, 0);
        int cells = filled();
        Player taker = GameState.actors[1];
        // Each loop stops as soon as the filled count changes, or after 1000 frames, so a thief
        // that never acts fails the assert instead of spinning.
        taker.respawn();
        for (int i = 0; i < 1000 && filled() == cells; i++) {
            taker.update();
        }
        assertEquals(cells - 1, filled());
        Player adder = GameState.actors[2];
        adder.respawn();
        for (int i = 0; i < 1000 && filled() == cells - 1; i++) {
            adder.update();
        }
        assertEquals(cells + 1, filled());
        // The added brick sits in the row above the full one, and its low four bits are 2.
        assertEquals(2, f.cells[(f.rows - 2) * f.columns + firstFilled(f.rows - 2)] & 0xF);
    }

    @Test
    public void ruleKnockedThiefThatLandsIsDestroyedFor1000PointsAndCountsToWin() throws Exception
    {
        BlockField f = frozenGame();
        fillRow(f.rows - 1, 0, 0);
        Player hero = GameState.actors[0];
        for (int n = 1; n <= 2; n++) {
            Player thief = GameState.actors[n];
            thief.respawn();
            // The thief is placed high above the full bottom row with the hero just above it.
            // knockback throws it, and it then falls until it is no longer active.
            thief.setPosition(f.x, f.y - 3 * 69, true);
            thief.update();
            hero.setPosition(thief.x, thief.y - 32, true);
            thief.knockback(64 * 64, 256, hero);
            for (int i = 0; i < 200 && thief.active; i++) {
                thief.update();
            }
            assertFalse(thief.active);
            // The score grows by 1000 per thief and levelCounts[3] counts them; the second one
            // sets phase 3, the win.
            assertEquals(1000 * n, GameState.score);
            assertEquals(n, GameState.levelCounts[3]);
            assertEquals(n == 2 ? 3 : 0, GameState.phase);
        }
    }

    @Test
    public void ruleTooHighStackExplodesTheDangerRow() throws Exception
    {
        BlockField f = frozenGame();
        int bottom = f.rows - 1;
        fillRow(bottom, 0, 0);
        f.update();
        // A single full bottom row is not removed by update alone.
        assertEquals(f.columns, filled());
        for (int r = 2; r < bottom; r++) {
            // A column of bricks in column 0, from row 2 down to bottom-1, makes the stack too
            // high; with 12 rows, for example, it adds 9 cells.
            f.placeBlock(0, r, 1, 0);
        }
        int cells = filled();
        f.update();
        // The explosion scores 1 point and removes exactly the bottom row's cells, which leaves
        // that row empty.
        assertEquals(1, GameState.score);
        assertEquals(cells - f.columns, filled());
        assertEquals(-1, firstFilled(bottom));
    }

    @Test
    public void ruleBrickOnTheHeroAtTheRightWallPushesHimUp() throws Exception
    {
        BlockField f = frozenGame();
        f.placeBlock(f.columns - 1, f.rows - 1, 1, 1);
        Player hero = GameState.actors[0];
        hero.setPosition(f.x + f.sizes[4], f.y - 1, true);
        // A one-cell brick in the last column of the bottom row meets a hero at the field's right
        // edge; resolveCollision reports the hit and gives him a negative velY.
        assertTrue(f.resolveCollision(hero));
        assertTrue(hero.velY < 0);
    }

    @Test
    public void ruleSquareRootIsIn8Dot8()
    {
        // sqrtFixed returns the root in 8.8 fixed point: sqrt(1) = 1 gives 256, and sqrt(256) = 16
        // gives 16 * 256 = 4096.
        assertEquals(0, Sprite.sqrtFixed(0));
        assertEquals(256, Sprite.sqrtFixed(1));
        assertEquals(4096, Sprite.sqrtFixed(256));
    }

    // The shared game, stopped under the pause menu, its field empty, thieves gone, score 0.
    static BlockField frozenGame() throws Exception
    {
        // The shared game is reused only if a rule test started it and the screen is still the
        // game or a menu holding item 12, the pause menu. Otherwise a new game at difficulty 38 is
        // started.
        if (!ruleGame || !(Display.current == Sprite.game || Display.current instanceof MenuScreen
            && Helper.find((MenuScreen) Display.current, 12) >= 0)) {
            startGame(38);
            ruleGame = true;
        }
        if (Display.current == Sprite.game) {
            // Key -6 pauses a running game, so between the test's direct calls nothing advances
            // it.
            Helper.press(-6);
        }
        Helper.waitForMenu(13, 12);
        Arrays.fill(GameState.field.cells, 0);
        // Index 0, the hero, is kept; every other actor is switched off and its timer set to 1 <<
        // 20.
        for (int i = 1; i < GameState.actors.length; i++) {
            GameState.actors[i].active = false;
            GameState.actors[i].timer = 1 << 20;
        }
        GameState.score = 0;
        GameState.phase = 0;
        GameState.pieceType = 0;
        // Fresh arrays of four replace the level tallies and counters, so a count from an earlier
        // rule cannot carry over.
        GameState.levelCounts = new int[4];
        GameState.counters = new int[4];
        return GameState.field;
    }

    // Fill a row with one-cell bricks, but for 'count' cells from 'gap'.
    static void fillRow(int row, int gap, int count)
    {
        // For example, gap 2 with count 3 leaves columns 2 to 4 empty, while count 0 fills the
        // whole row.
        for (int c = 0; c < GameState.field.columns; c++) {
            if (c < gap || c >= gap + count) {
                GameState.field.placeBlock(c, row, 1, 1);
            }
        }
    }

    /**
     * Returns the leftmost non-empty column of a row, or -1 when the row is empty.
     */
    static int firstFilled(int row)
    {
        for (int c = 0; c < GameState.field.columns; c++) {
            if (GameState.field.cells[row * GameState.field.columns + c] != 0) {
                return c;
            }
        }
        return -1;
    }

    // From a fresh start, a new game at difficulty 'kind' (37..39), past its level card.
    static void startGame(int kind) throws Exception
    {
        fresh();
        Helper.choose(29);
        Helper.choose(kind);
        card();
        onGame();
    }

    // The win or lose picture, skipped with a key, then the menu over it.
    static MenuScreen result() throws Exception
    {
        // Waits for the picture, then presses key 48; TextBox.update ends the picture on any key
        // while its flag 32 is set. It then waits for the menu drawn over the picture.
        until(() -> Display.current instanceof TextBox);
        Helper.press(48);
        return (MenuScreen) until(() -> Display.current instanceof MenuScreen
            && ((MenuScreen) Display.current).overlayScreen instanceof TextBox);
    }

    static int headerId(Sprite s)
    {
        try {
            // Returns -1 when the screen is not a menu or has no header. Reflection errors are
            // rethrown unchecked because this runs inside BooleanSupplier lambdas, which cannot
            // throw checked exceptions.
            MenuItem header = s instanceof MenuScreen ? Helper.header((MenuScreen) s) : null;
            return header == null ? -1 : (Integer) Helper.field(header, "textId");
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int[] saved(String store, int n)
    {
        int[] record = new int[n];
        // Fails the test when the store has no record.
        assertTrue(Engine.readInts(store, record));
        return record;
    }

    static void fresh() throws Exception
    {
        // A midlet from an earlier test is stopped and given up to 2 s to end before the statics
        // are reset.
        if (Helper.midlet != null) {
            Thread t = Helper.thread();
            t.stop();
            t.join(2000);
        }
        // Static state outlives each midlet in the JVM, so settings, the current screen, held keys
        // and game flags are reset by hand. settings[3] starts at -1, as on a first run.
        Engine.settings = new int[] {1, 0, 0, -1, 0};
        Display.current = null;
        Display.held = 0;
        GameState.showHints = false;
        GameState.lastDifficulty = 0;
        GameState.colorSet = 0;
        ruleGame = false;
        Helper.toMainMenu();
    }

    // The level card: a menu over the game, shown before the first frame of play.
    static MenuScreen card() throws Exception
    {
        // A menu over the game without item 13 is the level card, not the pause menu, which has
        // item 13.
        return (MenuScreen) until(() -> Display.current instanceof MenuScreen
            && ((MenuScreen) Display.current).overlayScreen == Sprite.game
            && Helper.find((MenuScreen) Display.current, 13) < 0);
    }

    static void onGame() throws Exception
    {
        until(() -> Display.current == Sprite.game);
    }

    static Sprite until(BooleanSupplier done) throws Exception
    {
        // Polls every 25 ms up to 320 times, which is 8 s, then checks once more so a late success
        // still passes; returns the screen current at that point.
        for (int i = 0; i < 320 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
        return Display.current;
    }

    static void hold(int key, int ms) throws Exception
    {
        Display canvas = (Display) javax.microedition.lcdui.Display.getDisplay(Helper.midlet).getCurrent();
        // Unlike Helper.press, the key stays down for 'ms', so several frames see it held.
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
    }

    static int filled()
    {
        int n = 0;
        for (int i = 0; i < GameState.field.cells.length; i++) {
            n += GameState.field.cells[i] != 0 ? 1 : 0;
        }
        return n;
    }
}
