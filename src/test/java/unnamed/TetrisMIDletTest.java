/*
 * Drives the game as a player would, with key presses going through press and pressKey and checks
 * going through onEventThread and await, and often seeds board cells, piece shape and position, or
 * timers through the game's public fields first. In these tests the board is 18x18: field cells in
 * rows and columns 4 to 13 start at 1, a four-cell ring around them holds 3, and locked piece
 * cells read 2. Cleared lines go back to 1, and a bomb cell holds 8. Each test waits in start
 * until the canvas is current. In stop, any MIDlet still running is shut down.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Each test starts the MIDlet in MicroEmulator without a window (memory record store), hands keys
 * to the canvas through the emulator's display and reads the game the canvas made. Board set-ups
 * run on the emulator's event thread, between the game's own frames.
 */
public class TetrisMIDletTest {
    /**
     * Its four cells sit in shape row 1, so at pieceRow 7 and pieceCol 7 it covers board row 8,
     * columns 7 to 10, which are the cells the lock test checks.
     */
    static final int[][] BAR = {{0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}};

    TetrisMIDlet midlet;
    DisplayAccess display;
    GameCanvas canvas;
    TetrisGame game;

    @Before
    public void start() {
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.TetrisMIDlet"});
        midlet = (TetrisMIDlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        canvas = midlet.canvas;
        game = canvas.game;
        // The fields above come from the running MIDlet. This wait holds each test until startApp
        // has shown the canvas.
        await(() -> display.getCurrent() == canvas);
    }

    @After
    public void stop() {
        // exitGame nulls midlet.canvas, so this skips a MIDlet that a test already ended. It also
        // ends the game loop, whose condition is host.canvas == this.
        if (midlet.canvas != null) {
            midlet.exitGame();
        }
    }

    @Test
    public void fireSkipsBothIntrosToTheMenu() {
        assertEquals(TetrisGame.STATE_INTRO1, game.gameState);
        press(Canvas.FIRE);
        await(1000, () -> game.gameState == TetrisGame.STATE_INTRO2);
        press(Canvas.FIRE);
        await(1000, () -> game.gameState == TetrisGame.STATE_MAIN_MENU);
        // The menu text is waited for on its own, with the default 5 s.
        await(() -> "Start game".equals(game.menuText));
    }

    @Test
    public void theSpritesLoadFromAStreamThatDeliversTheResourceInPieces() throws Exception {
        ClassLoader parent = getClass().getClassLoader();
        // Defines a second copy of TetrisGame from the same class bytes. Class.getResourceAsStream
        // on that copy then goes through this loader's getResourceAsStream below.
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class, GameCanvas included, still comes from the parent, so the
                // copy's constructor accepts the test's canvas.
                if (!name.equals(TetrisGame.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Defining the same name twice in one loader throws LinkageError, so an already
                // defined copy is returned.
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try {
                        byte[] code = Files.readAllBytes(Paths.get(parent.getResource("unnamed/TetrisGame.class").toURI()));
                        loaded = defineClass(name, code, 0, code.length);
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                // FilterInputStream routes read(byte[]) to this method too, so every bulk read
                // returns at most 1000 bytes and a resource arrives in pieces.
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        return super.read(buffer, offset, Math.min(length, 1000));
                    }
                };
            }
        };
        // Reflection is needed because this copy is a different class from the TetrisGame the test
        // sees, so a cast would fail.
        Object sprites = loader.loadClass(TetrisGame.class.getName())
                .getConstructor(boolean.class, GameCanvas.class).newInstance(true, canvas);
        assertNotNull(sprites.getClass().getField("gameOverImage").get(sprites));
    }

    @Test
    public void leftAndRightCycleTheFourMenuEntries() {
        toMenu();
        // RIGHT steps forward from Start game and wraps back to it after four presses. Then LEFT
        // from Start game wraps backward to Exit game.
        String[] entries = {"Instructions", "High score: 0", "Exit game", "Start game"};
        for (int i = 0; i < entries.length; i++) {
            press(Canvas.RIGHT);
            String entry = entries[i];
            await(() -> entry.equals(game.menuText));
        }
        press(Canvas.LEFT);
        await(() -> "Exit game".equals(game.menuText));
    }

    @Test
    public void startGameBuildsTheBoardAndSpawnsAPiece() {
        newGame();
        // Expects 100 field cells at 1 and the piece at row 7, column 7, with both current and
        // next shapes holding at least one cell.
        onEventThread(() -> {
            assertEquals(18, game.board.length);
            for (int row = 4; row <= 13; row++) {
                for (int col = 4; col <= 13; col++) {
                    assertEquals(1, game.board[row][col]);
                }
            }
            assertWalls();
            assertEquals(7, game.pieceRow);
            assertEquals(7, game.pieceCol);
            assertTrue(cellsOf(game.nextShape) > 0);
            assertTrue(cellsOf(game.pieceShape) > 0);
        });
    }

    @Test
    public void arrowsMoveThePieceAndWallsStopMovesAndTurns() {
        newGame();
        onEventThread(() -> game.pieceShape = copy(BAR));
        // Each entry is a key, then the expected row and column: RIGHT and LEFT change the column,
        // DOWN and UP change the row.
        int[][] steps = {{Canvas.RIGHT, 7, 8}, {Canvas.DOWN, 8, 8}, {Canvas.LEFT, 8, 7}, {Canvas.UP, 7, 7}};
        for (int[] step : steps) {
            press(step[0]);
            // The position is read only once moveRequested, moveDx and moveDy are all 0 again.
            await(() -> game.moveRequested == 0 && game.moveDx == 0 && game.moveDy == 0);
            onEventThread(() -> assertArrayEquals(new int[] {step[1], step[2]}, new int[] {game.pieceRow, game.pieceCol}));
        }

        pressKey(Canvas.KEY_NUM3);
        // After key 3 the bar stands upright in shape column 2. Key 1 must then give back BAR
        // exactly.
        onEventThread(() -> assertEquals(4, game.pieceShape[0][2] + game.pieceShape[1][2] + game.pieceShape[2][2] + game.pieceShape[3][2]));
        pressKey(Canvas.KEY_NUM1);
        onEventThread(() -> {
            assertArrayEquals(BAR, game.pieceShape);
            // At column 10 the bar covers columns 10 to 13, so RIGHT would push a cell into wall
            // column 14. The upright bar at row 11 would cover rows 11 to 14, so the turn is
            // refused as well.
            game.pieceCol = 10;
            game.pieceRow = 11;
        });
        press(Canvas.RIGHT);
        await(() -> game.moveRequested == 0);
        pressKey(Canvas.KEY_NUM3);
        onEventThread(() -> {
            assertEquals(10, game.pieceCol);
            assertArrayEquals(BAR, game.pieceShape);
        });
    }

    @Test
    public void fireLocksAFreePieceButNotOneOverALockedCell() {
        newGame();
        onEventThread(() -> game.pieceShape = copy(BAR));
        // Locks BAR at row 8, columns 7 to 10, which then read 2. The game then reports score 10
        // and one piece.
        press(Canvas.FIRE);
        onEventThread(() -> {
            for (int col = 7; col <= 10; col++) {
                assertEquals(2, game.board[8][col]);
            }
            assertEquals(10, game.score);
            assertEquals(1, game.pieceCount);
        });

        // Once piecePlaced reads 0, the same bar over the now locked cells is expected to change
        // neither score nor piece count.
        await(() -> game.piecePlaced == 0);
        onEventThread(() -> game.pieceShape = copy(BAR));
        press(Canvas.FIRE);
        onEventThread(() -> {
            assertEquals(10, game.score);
            assertEquals(1, game.pieceCount);
        });
    }

    @Test
    public void aRowAndAColumnClearTogether() {
        newGame();
        onEventThread(() -> {
            // Row 8 is filled except columns 7 to 10, and column 7 is filled except row 8. The bar
            // completes both lines, which share cell 8,7, so the score becomes 10 + 100 x 2 x 2 =
            // 410.
            game.pieceShape = copy(BAR);
            for (int i = 4; i <= 13; i++) {
                if (i < 7 || i > 10) {
                    game.board[8][i] = 2;
                }
                if (i != 8) {
                    game.board[i][7] = 2;
                }
            }
        });
        press(Canvas.FIRE);
        await(() -> game.linesCleared == 2 && game.gameState == TetrisGame.STATE_PLAY && game.clearAnimTimer == 0);
        onEventThread(() -> {
            assertEquals(10 + 100 * 2 * 2, game.score);
            assertEquals(900 - 2 - 7, game.fallDelay);
            for (int i = 4; i <= 13; i++) {
                assertEquals(1, game.board[8][i]);
                assertEquals(1, game.board[i][7]);
            }
        });
    }

    @Test
    public void aLineThroughABombEmptiesTheSquareAroundIt() {
        newGame();
        onEventThread(() -> {
            // The bomb sits at 6,6, and row 6 is filled at columns 4, 5 and 7 to 9. The bar at row
            // 5, column 10 lands on row 6, columns 10 to 13, completing the row through the bomb.
            game.board[6][6] = 8;
            game.bombRow = 6;
            game.bombCol = 6;
            game.bombActive = 1;
            game.bombTimer = 2500;
            game.board[6][4] = game.board[6][5] = game.board[6][7] = game.board[6][8] = game.board[6][9] = 2;
            game.board[4][4] = game.board[8][8] = game.board[9][9] = 2;
            game.pieceShape = copy(BAR);
            game.pieceRow = 5;
            game.pieceCol = 10;
        });
        press(Canvas.FIRE);
        await(() -> game.board[8][8] == 1 && game.gameState == TetrisGame.STATE_PLAY);
        onEventThread(() -> {
            // Cells 4,4 and 8,8 lie two rows and columns from the bomb and end up empty. Cell 9,9
            // lies three away and stays locked.
            assertEquals(1, game.board[4][4]);
            assertEquals(1, game.board[6][6]);
            assertEquals(2, game.board[9][9]);
            assertWalls();
        });
    }

    @Test
    public void theDropTimerEndsTheGameOnAnOverlapAndTheMenuShowsTheNewHighScore() {
        newGame();
        onEventThread(() -> {
            // The bar lands over locked cell 8,7. A dropTimer of 3 lets the timer run out within a
            // few frames, and the overlap ends the game.
            game.pieceShape = copy(BAR);
            game.board[8][7] = 2;
            game.score = 500;
            game.dropTimer = 3;
        });
        await(() -> game.gameState == TetrisGame.STATE_RESULTS);
        press(Canvas.FIRE);
        onEventThread(() -> assertEquals(TetrisGame.STATE_MAIN_MENU, game.gameState));
        // From Start game, two RIGHT presses reach the high-score entry.
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        await(() -> "High score: 500".equals(game.menuText));
    }

    @Test
    public void theHighScoreIsKeptInTheRecordStore() {
        onEventThread(() -> {
            // A second TetrisGame then loads the saved value.
            game.highScore = 700;
            game.saveHighScore();
            TetrisGame next = new TetrisGame(true, canvas);
            next.loadHighScore();
            assertEquals(700, next.highScore);
        });
    }

    @Test
    public void instructionsOpenAndBackReturnsToTheMenu() {
        toMenu();
        press(Canvas.RIGHT);
        await(() -> "Instructions".equals(game.menuText));
        press(Canvas.FIRE);
        // FIRE on the Instructions entry shows the form and sets the instructions state.
        await(() -> display.getCurrent() == canvas.instructions && game.gameState == TetrisGame.STATE_INSTRUCTIONS);
        onEventThread(() -> {
            Displayable form = display.getCurrent();
            // Fires the form's first command, Back, through the display as a soft-key press would.
            // GameCanvas.commandAction then switches back.
            display.commandAction(((CommandUI) display.getCurrentUI().getCommandsUI().get(0)).getCommand(), form);
        });
        await(() -> display.getCurrent() == canvas && game.gameState == TetrisGame.STATE_MAIN_MENU);
    }

    @Test
    public void exitGameDestroysTheMIDlet() throws InterruptedException {
        toMenu();
        press(Canvas.LEFT);
        await(() -> "Exit game".equals(game.menuText));
        // Once destroyed, the MIDlet's event thread runs nothing more: watch from this thread.
        display.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        // The loop polls up to 500 times at 10 ms each, about 5 s. A null canvas shows that
        // destroyApp ran.
        for (int tries = 0; tries < 500 && MIDletBridge.getCurrentMIDlet() == midlet; tries++) {
            Thread.sleep(10);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(midlet.canvas);
    }

    @Test
    public void bonusCellsEmptyLockedCellsButNotABombAndTheTimerPlacesAFreePiece() {
        newGame();
        onEventThread(() -> {
            // Bonus cells are 4. The bar covers locked 8,7 and bomb 8,8: the locked cell goes back
            // to 1, the bomb stays 8, and the placement still scores 10.
            game.pieceShape = new int[][] {{0, 0, 0, 0}, {4, 4, 4, 4}, {0, 0, 0, 0}, {0, 0, 0, 0}};
            game.board[8][7] = 2;
            game.board[8][8] = 8;
        });
        press(Canvas.FIRE);
        onEventThread(() -> {
            assertEquals(1, game.board[8][7]);
            assertEquals(8, game.board[8][8]);
            assertEquals(10, game.score);
        });

        await(() -> game.piecePlaced == 0);
        onEventThread(() -> {
            // At row 9 the bar covers free cells in row 10, so when dropTimer runs out the piece
            // is placed there. That gives the second piece, 2 at 10,7, and score 20.
            game.pieceShape = copy(BAR);
            game.pieceRow = 9;
            game.dropTimer = 3;
        });
        await(() -> game.pieceCount == 2);
        onEventThread(() -> {
            assertEquals(2, game.board[10][7]);
            assertEquals(20, game.score);
        });
    }

    void toMenu() {
        press(Canvas.FIRE);
        await(() -> game.gameState == TetrisGame.STATE_INTRO2);
        press(Canvas.FIRE);
        // The menu text appears after the state change, so both are awaited.
        await(() -> game.gameState == TetrisGame.STATE_MAIN_MENU && game.menuText != null);
    }

    void newGame() {
        toMenu();
        // The menu opens on Start game, so FIRE starts play.
        press(Canvas.FIRE);
        onEventThread(() -> assertEquals(TetrisGame.STATE_PLAY, game.gameState));
    }

    void assertWalls() {
        for (int row = 0; row < 18; row++) {
            for (int col = 0; col < 18; col++) {
                // Rows and columns 0 to 3 and 14 to 17 make up the four-cell ring around the
                // field.
                if (row < 4 || row > 13 || col < 4 || col > 13) {
                    assertEquals(3, game.board[row][col]);
                }
            }
        }
    }

    static int cellsOf(int[][] shape) {
        int cells = 0;
        for (int[] row : shape) {
            for (int cell : row) {
                cells += cell > 0 ? 1 : 0;
            }
        }
        return cells;
    }

    static int[][] copy(int[][] shape) {
        // Each row is cloned, so turning the game's piece never alters BAR, which later asserts
        // compare against.
        int[][] copy = new int[4][];
        for (int row = 0; row < 4; row++) {
            copy[row] = shape[row].clone();
        }
        return copy;
    }

    void press(int gameAction) {
        // The canvas maps the game action to this device's key code.
        pressKey(canvas.getKeyCode(gameAction));
    }

    /** Posts the key to the emulator's event queue and waits until the canvas has handled it. */
    void pressKey(int keyCode) {
        display.keyPressed(keyCode);
        // The empty step is queued behind the key event, so its return marks the handler done.
        onEventThread(() -> { });
    }

    /** Runs the step on the emulator's event thread, where the key handlers and frames run. */
    void onEventThread(Runnable step) {
        CountDownLatch done = new CountDownLatch(1);
        // A failure is caught on the event thread and rethrown here. An Error such as a failed
        // assert passes unchanged, and anything else is wrapped in AssertionError. If the step has
        // not run within 5 s, the test fails.
        Throwable[] failure = new Throwable[1];
        display.getDisplay().callSerially(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            assertTrue("the event thread did not run the step", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    void await(BooleanSupplier condition) {
        await(5000, condition);
    }

    /** Lets the game's frames run until the condition holds, read on the event thread. */
    void await(long millis, BooleanSupplier condition) {
        // The condition is checked before the deadline, so one that already holds passes at once.
        // Otherwise it is polled every 10 ms until the time runs out.
        long end = System.currentTimeMillis() + millis;
        boolean[] holds = new boolean[1];
        while (true) {
            onEventThread(() -> holds[0] = condition.getAsBoolean());
            if (holds[0]) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
