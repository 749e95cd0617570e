/*
 * Runs a block-placing puzzle on a 10x10 field inside a walled 18x18 grid, with splash screens, a
 * menu, a results screen and a one-record high-score store. render advances whatever state
 * gameState holds by one tick; in play it applies a pending move, counts down dropTimer and
 * repaints only the parts whose redraw flags are set. The move and rotate methods only record
 * requests or rotate the shape, and lockPiece is the action handler that stamps the active 4x4
 * piece onto board; stamping fails while a solid cell covers a filled one, and the game ends if
 * that happens when dropTimer runs out. Full rows and columns crossing the placed piece are
 * emptied, animated and scored, and a bomb caught in one blasts a 5x5 area. State is shared
 * through public fields, including rowIndex, colIndex, cellX and cellY, which the drawing loops
 * set before calling drawLockedBlock; startGame must run before play so that board and the shape
 * arrays exist.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Основной класс игры Тэтрис
 */
public class TetrisGame {
    /**
     * State codes stored in gameState and switched on by render and lockPiece; they are only
     * compared for equality, so STATE_INTRO2 and STATE_GAME_OVER being out of sequence affects
     * nothing.
     */
    static final int STATE_INTRO1 = 0;
    static final int STATE_INTRO2 = 88;
    static final int STATE_MAIN_MENU = 1;
    static final int STATE_PLAY = 2;
    static final int STATE_GAME_OVER = 99;
    static final int STATE_RESULTS = 3;
    static final int STATE_INSTRUCTIONS = -1;
    static final int STATE_COMBO_CLEAR = 5;
    static final int STATE_BOMB = 6;
    
    /**
     * Owning canvas; used for splashMode, its width and height, showing instructions and reaching
     * host.exitGame.
     */
    public GameCanvas canvas;
    /**
     * When false, setColorAdaptive turns each requested colour into a gray taken from its smallest
     * channel.
     */
    public boolean rgbMode;
    public int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
    public int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
    /**
     * Name of the record store that holds the high score; saveHighScore deletes and recreates it
     * on every save.
     */
    public String recordStoreName = "enigmadata";
    
    /**
     * Sprites decoded from slices of resourceBytes in the constructor; digitsImage, spinnerImage,
     * bombImage, rowFlashImage and columnFlashImage are frame strips shown through a small clip
     * window with a shifted draw position.
     */
    public Image blockImage;
    public Image bombImage;
    public Image bonusBlockImage;
    public Image rowFlashImage;
    public Image spinnerImage;
    public Image overlapBlockImage;
    public Image digitsImage;
    public Image gameOverImage;
    public Image previewBlockImage;
    public Image columnFlashImage;
    /**
     * Holds whichever full-screen picture the current state last decoded: a splash, the menu, the
     * results screen or the playfield frame.
     */
    public Image screenImage;
    public Image scoreLabelImage;
    public Image piecesLabelImage;
    public Image linesLabelImage;
    public Image comboLabelImage;
    
    /**
     * RGB colour of each locked cell, parallel to board; written when a piece is placed and read
     * by drawLockedBlock and by the clearing-cell overlay in drawActivePiece.
     */
    public int[][] cellColors = null;
    /**
     * Cell codes: 3 wall, 1 empty, 2 locked block, 8 bomb. Only rows and columns 4..13 are
     * playable; because the wall ring is four cells thick, any 4x4 box holding at least one cell
     * of that area starts no lower than index 1 and ends no higher than 16.
     */
    public int[][] board = null;
    /**
     * Active piece in a 4x4 box whose top-left board cell is (pieceRow, pieceCol): 0 empty, 1
     * solid, 4 a clearing cell that empties the board cell under it when placed, 5 checked for
     * overlap like 1.
     */
    public int[][] pieceShape = null;
    /**
     * Shape shown in the preview box; fillNextShape writes it from nextType and spawnPiece copies
     * it into pieceShape.
     */
    public int[][] nextShape = null;
    /**
     * Flags for rows and columns found full by checkFullLines, indexed by board coordinate;
     * animateClear zeroes entries 4..13 when its animation ends.
     */
    public int[] rowClearFlags = null;
    public int[] columnClearFlags = null;
    
    public String menuText;
    public byte level = 1;
    /**
     * Fifth byte of the stored record, written and read together with highScore; reset to 0 before
     * every load attempt.
     */
    public byte optionFlag = 0;
    /**
     * Selected menu entry 0..3; moveLeft and moveRight may push it one step out of range and
     * render wraps it back.
     */
    public byte menuIndex;
    public String statLabel;
    public int labelX;
    /**
     * Best score, loaded from the record store on entering the menu and saved when a game beats
     * it.
     */
    public int highScore;
    public int menuRepeat;
    /**
     * 1 once loadHighScore has run for the current visit to the menu; cleared when the second
     * splash ends and in returnToMenu, so the menu reloads its record and picture.
     */
    public int recordLoaded = 0;
    /**
     * Meaning depends on state: in STATE_RESULTS it asks render to decode the results picture
     * once, in STATE_PLAY it asks render to call resetFlags for a full repaint.
     */
    public boolean screenDirty = true;
    /**
     * Countdown to one full-screen repaint in STATE_PLAY: render decrements it while it is above
     * -1 and repaints on the call where it was 0.
     */
    public int delayCounter;
    /**
     * Position the piece is drawn at; drawActivePiece and eraseMovedPiece use these, while
     * collision tests and placement use pieceRow and pieceCol.
     */
    public int pieceColSaved;
    public int pieceRowSaved;
    public int pieceCount;
    public int gameState;
    /**
     * Scratch count of empty cells in the line checkFullLines is scanning; 0 means the line is
     * full.
     */
    public int emptyCellCount;
    public int score;
    /**
     * Blocked cells found by the last test; detectCollision and lockPiece stop at the first hit so
     * it is 0 or 1 there, while the rotations count every blocked cell.
     */
    public int collisionCount;
    public int pieceCol;
    public int pieceRow;
    /**
     * nextType is the type in the preview; pieceType is drawn one spawn ahead and becomes nextType
     * at the following spawn.
     */
    public int nextType;
    public int pieceType;
    /**
     * linesCleared totals lines over the game; fullLineCount counts the lines of the current clear
     * until animateClear scores them; lastCombo keeps that count for the combo message.
     */
    public int linesCleared;
    public int fullLineCount;
    public int lastCombo;
    /**
     * Shared loop indexes and pixel position; the drawing loops set them before drawLockedBlock
     * reads them, so any method that loops with them overwrites a caller's values.
     */
    public int rowIndex;
    public int colIndex;
    public int cellX;
    public int cellY;
    /**
     * Bounds of the placed piece's box clamped to 4..13, set by checkFullLines.
     */
    public int maxRow;
    public int maxCol;
    public int minRow;
    public int minCol;
    /**
     * Pending one-cell move. While either is non-zero the move methods ignore input; render zeroes
     * them when the move is blocked and eraseMovedPiece zeroes them after repainting.
     */
    public int moveDx;
    public int moveDy;
    /**
     * 1 while a move waits for the next render to test and apply it.
     */
    public int moveRequested;
    /**
     * fallDelay is the time budget each piece gets; dropTimer counts it down by 3 per play frame,
     * so 900 lasts 300 frames. Each clear shortens fallDelay by 2 in animateClear and by 7 when
     * play resumes.
     */
    public int fallDelay;
    /**
     * Countdown that picks the status message: drawStatusLabel decrements it to -1 and prints
     * combo at 200, score at 100 and lines at 0; drawStatsLine cycles it down from 210 through
     * score, lines and pieces.
     */
    public int messageTimer;
    /**
     * Bomb state: bombActive while board holds a bomb at (bombRow, bombCol); bombTimer is its
     * remaining life in play frames; bombArmed marks a bomb caught in a cleared line;
     * explosionActive and explosionFrame run the blast; bombCounter counts placements toward the
     * next bomb.
     */
    public int bombActive;
    public int bombCol;
    public int bombRow;
    public int explosionFrame;
    public int bombCounter;
    public int spinFrame;
    public int explosionActive;
    public int bombTimer;
    public int bombArmed;
    public int bombFound;
    /**
     * Redraw requests checked by render in STATE_PLAY; each set flag repaints one part and is
     * cleared, so only changed regions are drawn.
     */
    public int redrawBoard;
    public int redrawLocked;
    public int redrawActive;
    public int redrawNextPiece;
    public int redrawPiece;
    /**
     * Set by a successful placement; render then repaints the box, checks for full lines and
     * spawns the next piece.
     */
    public int piecePlaced;
    public int redrawMove;
    /**
     * Frames left in the line-clear animation; 20 when a clear starts.
     */
    public int clearAnimTimer;
    /**
     * Inputs to drawNumber: the value, the x of its rightmost digit and the top y. drawNumber
     * divides numberToDraw down to 0.
     */
    public int numberToDraw;
    public int digitX;
    public int digitY;
    public int digitIndex;
    public int dropTimer;
    /**
     * Frame counter for the timer indicator; spinnerFrame / 4 picks one of six 11-pixel frames.
     */
    public int spinnerFrame;
    /**
     * Frames left on the current splash; 30 means its picture has not been decoded yet.
     */
    public int fadeCounter = 30;
    /**
     * Whole resource file; every sprite is a slice of it.
     */
    public byte[] resourceBytes;

    /**
     * Reads the resource file, then decodes each sprite from its slice; any exception stops the
     * sequence and is swallowed, leaving the remaining images null.
     */
    public TetrisGame(boolean useRgb, GameCanvas gameCanvas) {
        rgbMode = useRgb;
        canvas = gameCanvas;
        
        try {
            loadResources();
            blockImage = loadSprite(16493, 943);
            bombImage = loadSprite(17436, 397);
            bonusBlockImage = loadSprite(17833, 933);
            rowFlashImage = loadSprite(18766, 1194);
            spinnerImage = loadSprite(19960, 1139);
            overlapBlockImage = loadSprite(21099, 944);
            digitsImage = loadSprite(22043, 1064);
            previewBlockImage = loadSprite(24712, 912);
            columnFlashImage = loadSprite(25624, 1284);
            comboLabelImage = loadSprite(26908, 246);
            scoreLabelImage = loadSprite(27689, 224);
            linesLabelImage = loadSprite(27154, 216);
            piecesLabelImage = loadSprite(27370, 319);
            gameOverImage = loadSprite(23107, 1605);
        } catch (Exception e) {
        }
    }

    /**
     * Resets every game counter, builds the walled board and sets up the first piece and preview;
     * startLevel is only stored in level.
     */
    public final void startGame(int startLevel) {
        level = (byte)startLevel;
        fallDelay = 900;
        dropTimer = fallDelay;
        lastCombo = 0;
        fullLineCount = 0;
        score = 0;
        pieceCount = 0;
        linesCleared = 0;
        collisionCount = 0;
        pieceRowSaved = 0;
        pieceColSaved = 0;
        pieceRow = 0;
        pieceCol = 0;
        bombCounter = 0;
        moveDx = 0;
        moveDy = 0;
        emptyCellCount = 0;
        bombFound = 0;
        bombArmed = 0;
        explosionFrame = 0;
        explosionActive = 0;
        bombRow = 0;
        bombCol = 0;
        bombTimer = 0;
        bombActive = 0;
        clearAnimTimer = 0;
        redrawPiece = 0;
        
        // Rows and columns 0..3 and 14..17 are wall, leaving the 10x10 field at 4..13.
        int boardHeight = 18;
        int boardWidth = 18;
        
        String[] mapRows = new String[boardHeight];
        mapRows[0] = "##################";
        mapRows[1] = "##################";
        mapRows[2] = "##################";
        mapRows[3] = "##################";
        mapRows[4] = "####..........####";
        mapRows[5] = "####..........####";
        mapRows[6] = "####..........####";
        mapRows[7] = "####..........####";
        mapRows[8] = "####..........####";
        mapRows[9] = "####..........####";
        mapRows[10] = "####..........####";
        mapRows[11] = "####..........####";
        mapRows[12] = "####..........####";
        mapRows[13] = "####..........####";
        mapRows[14] = "##################";
        mapRows[15] = "##################";
        mapRows[16] = "##################";
        mapRows[17] = "##################";
        
        rowClearFlags = new int[boardHeight];
        columnClearFlags = new int[boardWidth];
        board = new int[boardHeight][boardWidth];
        cellColors = new int[boardHeight][boardWidth];
        pieceShape = new int[4][4];
        nextShape = new int[4][4];
        
        // The first two types are drawn with bound 10, while spawnPiece later draws with 18 and
        // rerolls.
        nextType = RandomSource.next(10);
        pieceType = RandomSource.next(10);
        
        // fillNextShape builds a shape from nextType, spawnPiece moves it into pieceShape and
        // builds the next preview. spawnPiece runs before board is filled, which works because
        // bombCounter was just zeroed, so its board lookup is skipped.
        fillNextShape();
        spawnPiece();
        // resetFlags requests a full repaint of frame, locked cells, piece and preview on the next
        // render.
        resetFlags();
        
        // '#' - стена (3), '.' - пустая клетка (1)
        for (rowIndex = 0; rowIndex < boardHeight; rowIndex++) {
            for (colIndex = 0; colIndex < boardWidth; colIndex++) {
                // The map character is stored as its char value and then replaced with the cell
                // code.
                board[rowIndex][colIndex] = mapRows[rowIndex].charAt(colIndex);
                
                if (board[rowIndex][colIndex] == '#') {
                    board[rowIndex][colIndex] = 3;
                } else {
                    board[rowIndex][colIndex] = 1;
                }
            }
        }
    }

    /**
     * Reads record 1: four bytes of highScore, most significant first, then optionFlag. If the
     * store is missing or unreadable the exception is swallowed, highScore keeps its previous
     * value and optionFlag stays 0.
     */
    public final void loadHighScore() {
        optionFlag = 0;
        recordLoaded = 1;
        
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);
            byte[] recordData = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            
            ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
            // Example: bytes 00 00 03 E8 give 0x3E8 = 1000.
            highScore = ((bais.read() & 0xFF) << 24) + 
                        ((bais.read() & 0xFF) << 16) + 
                        ((bais.read() & 0xFF) << 8) + 
                        (bais.read() & 0xFF);
            optionFlag = (byte)bais.read();
            bais.close();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the store first, ignoring failure, so the single record is added to a new store,
     * whose first record ID is 1 as loadHighScore expects.
     */
    public final void saveHighScore() {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }
        
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write keeps only the low 8 bits of each argument, so these
            // four calls emit highScore big-endian; 1000 becomes 00 00 03 E8.
            baos.write(highScore >> 24);
            baos.write(highScore >> 16);
            baos.write(highScore >> 8);
            baos.write(highScore);
            baos.write(optionFlag);
            baos.close();
            
            byte[] recordData = baos.toByteArray();
            recordStore.addRecord(recordData, 0, recordData.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Requests a full repaint of the play screen. messageTimer 3 makes drawStatusLabel count 2, 1,
     * 0 and print the lines count on the third call.
     */
    public final void resetFlags() {
        redrawNextPiece = 1;
        redrawActive = 1;
        redrawLocked = 1;
        redrawBoard = 1;
        redrawPiece = 0;
        messageTimer = 3;
        screenDirty = false;
    }

    /**
     * Draws numberToDraw right to left as 6x9 digits. Each step clips one 6-pixel cell, the
     * rightmost starting at digitX, and shifts digitsImage so the glyph for the current digit
     * lands in it. The first pass always runs, so 0 prints one digit. Example 305 with digitX 50:
     * 5 at x 50, 0 at 44, 3 at 38.
     */
    public final void drawNumber(Graphics graphics) {
        for (digitIndex = 0; digitIndex == 0 || numberToDraw > 0; numberToDraw /= 10) {
            graphics.setClip(digitX - digitIndex * 6, digitY, 6, 9);
            graphics.drawImage(digitsImage, digitX - (numberToDraw % 10 + digitIndex) * 6, digitY, anchorTopLeft);
            digitIndex++;
        }
    }

    /**
     * Paints the locked cell at (rowIndex, colIndex) at pixel (cellX, cellY): its colour as an 8x8
     * fill, a white highlight at the top left, then a two-pixel shadow on the right and bottom
     * edges.
     */
    public final void drawLockedBlock(Graphics graphics) {
        graphics.setColor(cellColors[rowIndex][colIndex]);
        graphics.fillRect(cellX, cellY, 8, 8);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(cellX + 1, cellY + 1, cellX + 2, cellY + 1);
        graphics.drawLine(cellX + 1, cellY + 2, cellX + 1, cellY + 2);
        // Each channel is halved on its own so no bit spills into the next channel; 0xFF8040
        // becomes 0x7F4020.
        graphics.setColor((((cellColors[rowIndex][colIndex] >> 16) & 0xFF) >> 1) << 16 |
                          (((cellColors[rowIndex][colIndex] >> 8) & 0xFF) >> 1) << 8 |
                          ((cellColors[rowIndex][colIndex] & 0xFF) >> 1));
        graphics.drawLine(cellX, cellY + 8 - 1, cellX + 8 - 1, cellY + 8 - 1);
        graphics.drawLine(cellX + 8 - 1, cellY, cellX + 8 - 1, cellY + 8 - 1);
        graphics.drawLine(cellX + 1, cellY + 8 - 2, cellX + 8 - 2, cellY + 8 - 2);
        graphics.drawLine(cellX + 8 - 2, cellY + 1, cellX + 8 - 2, cellY + 8 - 2);
    }

    /**
     * Advances the current state by one tick and draws it. In play the steps run in a fixed order:
     * full repaint if due, apply a pending move, run the drop timer, then repaint only flagged
     * parts.
     */
    public final void render(Graphics graphics) {
        if (gameState == STATE_INSTRUCTIONS) {
            canvas.showInstructions();
        }
        
        if (gameState == STATE_INTRO1) {
            // The splash picture is decoded only on the first of its 30 frames.
            if (fadeCounter == 30) {
                screenImage = loadSprite(0, 627);
            }
            
            // lockPiece can set fadeCounter to 0 to skip a splash; this decrement then goes below
            // 0 and the state advances without drawing.
            fadeCounter--;
            if (fadeCounter <= 0) {
                gameState = STATE_INTRO2;
                fadeCounter = 30;
            } else {
                canvas.splashMode = 1;
                graphics.drawImage(screenImage, 60, 0, anchorTopCenter);
            }
        } else if (gameState == STATE_INTRO2) {
            if (fadeCounter == 30) {
                screenImage = loadSprite(627, 1598);
            }
            
            fadeCounter--;
            if (fadeCounter <= 0) {
                gameState = STATE_MAIN_MENU;
                menuIndex = 0;
                menuRepeat = 0;
                recordLoaded = 0;
                fadeCounter = 30;
            } else {
                graphics.drawImage(screenImage, 60, 48, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (gameState == STATE_MAIN_MENU) {
            // Entering the menu with recordLoaded 0 loads the stored high score and decodes the
            // menu picture once.
            if (recordLoaded == 0) {
                loadHighScore();
                screenImage = loadSprite(2225, 4380);
            }
            
            canvas.splashMode = 0;
            graphics.setClip(0, 0, 120, 96);
            graphics.drawImage(screenImage, 60, 0, anchorTopCenter);
            
            // Wraps the selection so left from the first entry reaches the last and right from the
            // last reaches the first.
            if (menuIndex < 0) {
                menuIndex = 3;
            } else if (menuIndex > 3) {
                menuIndex = 0;
            }
            
            switch (menuIndex) {
                case 0:
                    menuText = "Start game";
                    break;
                case 1:
                    menuText = "Instructions";
                    break;
                case 2:
                    menuText = "High score: " + highScore;
                    break;
                case 3:
                    menuText = "Exit game";
            }
            
            drawText(graphics, "<< " + menuText + " >>", 60, 87, anchorTopCenter);
            
        } else if (gameState == STATE_RESULTS) {
            // screenDirty was set by lockPiece when the game ended; decode the results picture
            // once.
            if (screenDirty) {
                screenImage = loadSprite(8903, 7590);
                screenDirty = false;
            }
            
            graphics.setClip(0, 0, 120, 96);
            canvas.splashMode = 0;
            graphics.drawImage(screenImage, 60, 0, anchorTopCenter);
            drawStatsLine(graphics);
            
        } else if (gameState == STATE_GAME_OVER) {
            graphics.setClip(0, 0, 120, 96);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 120, 96);
            graphics.setClip(10, 30, 100, 96);
            graphics.drawImage(gameOverImage, 10, 30, anchorTopLeft);
            drawStatsLine(graphics);
            
        } else if (gameState == STATE_BOMB) {
            drawExplosion(graphics);
            
        } else if (gameState == STATE_COMBO_CLEAR) {
            // After the clear animation a bomb caught in a cleared line takes over; otherwise play
            // resumes with the piece and preview redrawn and a shorter fallDelay.
            if (clearAnimTimer > 0) {
                animateClear(graphics);
            } else if (bombArmed == 1) {
                gameState = STATE_BOMB;
            } else {
                gameState = STATE_PLAY;
                
                drawNextPiece(graphics);
                drawActivePiece(graphics);
                
                // Each clear costs 7 here and 2 in animateClear, so the first clear lowers
                // fallDelay from 900 to 891.
                fallDelay -= 7;
                dropTimer = fallDelay;
            }
            
        } else if (gameState == STATE_PLAY) {
            // The post-decrement test fires on the call where delayCounter was 0 and leaves it at
            // -1, so the full repaint happens once.
            if (delayCounter > -1) {
                if (delayCounter-- == 0) {
                    graphics.setColor(0);
                    // Subtraction binds tighter than >>, so the fill starts (canvasHeight - 96) /
                    // 2 pixels above the 96-pixel-high area and covers the full canvas height.
                    graphics.fillRect(0, -(canvas.canvasHeight - 96 >> 1), canvas.canvasWidth, canvas.canvasHeight);
                    drawBoardFrame(graphics);
                    drawLockedCells(graphics);
                    drawActivePiece(graphics);
                    drawNextPiece(graphics);
                    messageTimer = 1;
                    drawStatusLabel(graphics);
                }
            }
            
            if (screenDirty) {
                resetFlags();
            }
            
            // The move is tested against walls only; on success both the logical and the drawn
            // position move and the old image is repainted.
            if (moveRequested == 1) {
                moveRequested = 0;
                collisionCount = 0;
                detectCollision(graphics);
                
                if (collisionCount == 0) {
                    pieceCol += moveDx;
                    pieceRow += moveDy;
                    pieceColSaved = pieceCol;
                    pieceRowSaved = pieceRow;
                    redrawActive = 1;
                    redrawPiece = 1;
                } else {
                    // A blocked move is dropped; zeroing the deltas lets the next move request
                    // through.
                    moveDy = 0;
                    moveDx = 0;
                }
            }
            
            // At 3 per frame; when it reaches 0, lockPiece either forces a placement or ends the
            // game.
            dropTimer -= 3;
            
            if (dropTimer <= 0) {
                lockPiece();
            }
            
            if (redrawBoard == 1) {
                drawBoardFrame(graphics);
                redrawBoard = 0;
            }
            
            if (redrawLocked == 1) {
                drawLockedCells(graphics);
                redrawLocked = 0;
            }
            
            // These steps need pieceRow and pieceCol to still name the placed piece, so they must
            // run before spawnPiece moves them to 7,7.
            if (piecePlaced == 1) {
                drawGridArea(graphics);
                piecePlaced = 0;
                checkFullLines();
                
                if (fullLineCount > 0) {
                    clearMarkedLines();
                    // The board cells are already empty; the 20 frames only animate, and scoring
                    // happens when animateClear reaches 0.
                    clearAnimTimer = 20;
                    gameState = STATE_COMBO_CLEAR;
                }
                
                spawnPiece();
                
                // During a clear the piece and preview are redrawn when STATE_COMBO_CLEAR ends
                // instead.
                if (clearAnimTimer == 0) {
                    redrawActive = 1;
                    redrawNextPiece = 1;
                }
            }
            
            if (redrawNextPiece == 1) {
                drawNextPiece(graphics);
                redrawNextPiece = 0;
            }
            
            // eraseMovedPiece repaints the board over the whole box, so it must run before
            // drawActivePiece paints the piece on top; in the other order the piece would be
            // wiped.
            if (redrawPiece == 1) {
                eraseMovedPiece(graphics);
                redrawPiece = 0;
            }
            
            if (redrawActive == 1) {
                drawActivePiece(graphics);
                redrawActive = 0;
            }
            
            if (redrawMove == 1) {
                clearMarkedLines();
                redrawMove = 0;
            }
            
            // A live bomb is drawn every play frame so its animation and bombTimer keep running.
            if (bombActive == 1) {
                drawBomb(graphics);
            }
            
            drawStatusLabel(graphics);
        }
    }

    /**
     * Rotates the bottom line of the results screen between score, lines and pieces, 70 frames
     * each, centred on x 60.
     */
    public final void drawStatsLine(Graphics graphics) {
        messageTimer--;
        
        if (messageTimer < 0) {
            messageTimer = 210;
        } else if (messageTimer >= 140) {
            statLabel = "score";
            numberToDraw = score;
        } else if (messageTimer >= 70) {
            statLabel = "lines";
            numberToDraw = linesCleared;
        } else if (messageTimer >= 0) {
            statLabel = "pieces";
            numberToDraw = pieceCount;
        }
        
        graphics.setClip(0, 0, 120, 96);
        // Width of label plus digits at 6 pixels per character; "score" with 42 gives (5 + 2) * 6
        // = 42, so labelX = 60 - 21 = 39.
        int labelWidth = Integer.toString(numberToDraw).length() * 6 + statLabel.length() * 6;
        labelX = 60 - labelWidth / 2;
        
        if (messageTimer >= 140) {
            graphics.drawImage(scoreLabelImage, labelX, 82, anchorTopLeft);
        } else if (messageTimer >= 70) {
            graphics.drawImage(linesLabelImage, labelX, 82, anchorTopLeft);
        } else if (messageTimer >= 0) {
            graphics.drawImage(piecesLabelImage, labelX, 82, anchorTopLeft);
        }
        
        digitY = 81;
        // The rightmost digit starts one cell past label plus digit width, leaving a one-cell gap:
        // in the example digitX = 39 + 30 + 12 = 81, digits sit at 75 and 81 and the label ends at
        // 68.
        digitX = labelX + 6 * statLabel.length() + 6 * Integer.toString(numberToDraw).length();
        drawNumber(graphics);
    }

    /**
     * Decodes and draws the full playfield background on every call.
     */
    public final void drawBoardFrame(Graphics graphics) {
        graphics.setClip(0, 0, 120, 96);
        screenImage = loadSprite(6605, 2298);
        graphics.drawImage(screenImage, 0, 0, anchorTopLeft);
    }

    /**
     * Repaints every cell of the 10x10 field: empty cells black and locked cells through
     * drawLockedBlock; bomb cells are left as they are.
     */
    public final void drawLockedCells(Graphics graphics) {
        for (rowIndex = 4; rowIndex <= 13; rowIndex++) {
            for (colIndex = 4; colIndex <= 13; colIndex++) {
                // Column 4 maps to x 7 and row 4 to y 3 at 8 pixels per cell, matching the 80x80
                // field clip at (7, 3).
                cellX = colIndex * 8 - 25;
                cellY = rowIndex * 8 - 29;
                
                switch (board[rowIndex][colIndex]) {
                    case 1:
                        graphics.setColor(0);
                        graphics.fillRect(cellX, cellY, 8, 8);
                        break;
                    case 2:
                        drawLockedBlock(graphics);
                        break;
                }
            }
        }
    }

    /**
     * Counts wall cells under the piece shifted by (moveDx, moveDy); locked cells do not block
     * movement, so the piece can pass over them. Setting both indexes to 99 ends both loops at the
     * first hit.
     */
    public final void detectCollision(Graphics graphics) {
        for (int shapeRow = 0; shapeRow <= 3; shapeRow++) {
            for (int shapeCol = 0; shapeCol <= 3; shapeCol++) {
                if (pieceShape[shapeRow][shapeCol] >= 1) {
                    int boardRow = shapeRow + pieceRow + moveDy;
                    int boardCol = shapeCol + pieceCol + moveDx;
                    
                    if (board[boardRow][boardCol] == 3) {
                        collisionCount++;
                        shapeCol = 99;
                        shapeRow = 99;
                    }
                }
            }
        }
    }

    /**
     * Repaints the board under the piece's 4x4 box plus the one row or column it just left,
     * erasing its old image; the saved position already holds the new position when this runs.
     */
    public final void eraseMovedPiece(Graphics graphics) {
        int startRow = pieceRowSaved;
        int endRow = pieceRowSaved + 3;
        int startCol = pieceColSaved;
        int endCol = pieceColSaved + 3;
        
        // Moved left: the old image reaches one column further right; moved right: one column
        // left; moved up: one row lower. The last branch also serves rotations, where both deltas
        // are 0, and adds the row above.
        if (moveDx == -1) {
            endCol = pieceColSaved + 3 + 1;
        } else if (moveDx == 1) {
            startCol = pieceColSaved - 1;
        } else if (moveDy == -1) {
            endRow = pieceRowSaved + 3 + 1;
        } else {
            startRow = pieceRowSaved - 1;
        }
        
        graphics.setClip(7, 3, 80, 80);
        
        for (rowIndex = startRow; rowIndex <= endRow; rowIndex++) {
            for (colIndex = startCol; colIndex <= endCol; colIndex++) {
                int cellValue = board[rowIndex][colIndex];
                cellX = colIndex * 8 - 25;
                cellY = rowIndex * 8 - 29;
                
                if (cellValue == 1) {
                    graphics.setColor(0);
                    graphics.fillRect(cellX, cellY, 8, 8);
                } else if (cellValue == 2) {
                    drawLockedBlock(graphics);
                }
            }
        }
        
        // Clearing the deltas here re-enables move input, which the move methods ignore until
        // then.
        moveDy = 0;
        moveDx = 0;
    }

    /**
     * Draws the piece's filled cells at the saved position over the existing background; empty box
     * cells are not painted. Solid cells use blockImage over empty cells and overlapBlockImage
     * over a filled cell, where lockPiece would refuse the placement.
     */
    public final void drawActivePiece(Graphics graphics) {
        graphics.setClip(7, 3, 80, 80);
        graphics.setColor(0);
        
        for (rowIndex = pieceRowSaved; rowIndex <= pieceRowSaved + 3; rowIndex++) {
            for (colIndex = pieceColSaved; colIndex <= pieceColSaved + 3; colIndex++) {
                int shapeCol = colIndex - pieceColSaved;
                int shapeRow = rowIndex - pieceRowSaved;
                int cellValue = board[rowIndex][colIndex];
                int px = colIndex * 8 - 25;
                int py = rowIndex * 8 - 29;
                
                switch (pieceShape[shapeRow][shapeCol]) {
                    case 1:
                        if (cellValue == 1) {
                            graphics.drawImage(blockImage, px, py, anchorTopLeft);
                        } else if (cellValue >= 2) {
                            graphics.drawImage(overlapBlockImage, px, py, anchorTopLeft);
                        }
                        break;
                        
                    // Over a filled cell, the cell's colour is drawn on top of bonusBlockImage as
                    // a small cross with corner dots and a white highlight.
                    case 4:
                        if (cellValue == 1) {
                            graphics.drawImage(bonusBlockImage, px, py, anchorTopLeft);
                        } else if (cellValue >= 2) {
                            graphics.drawImage(bonusBlockImage, px, py, anchorTopLeft);
                            graphics.setColor(cellColors[rowIndex][colIndex]);
                            graphics.drawLine(px, py, px, py);
                            graphics.drawLine(7 + px, py, 7 + px, py);
                            graphics.drawLine(px, 7 + py, px, 7 + py);
                            graphics.drawLine(7 + px, 7 + py, 7 + px, 7 + py);
                            graphics.fillRect(3 + px, py + 1, 2, 6);
                            graphics.fillRect(px + 2, py + 2, 4, 4);
                            graphics.fillRect(px + 1, 3 + py, 6, 2);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawLine(px + 2, py + 2, px + 3, py + 2);
                            graphics.drawLine(px + 2, 3 + py, px + 2, 3 + py);
                        }
                }
            }
        }
    }

    /**
     * Clears the 16x16 preview box at (97, 9) and draws nextShape at 4 pixels per cell: solid
     * cells as gray squares, clearing cells with previewBlockImage.
     */
    public final void drawNextPiece(Graphics graphics) {
        graphics.setClip(0, 0, 120, 96);
        graphics.setColor(0);
        graphics.fillRect(97, 9, 16, 16);
        
        for (int row = 0; row <= 3; row++) {
            for (int col = 0; col <= 3; col++) {
                int x = 97 + col * 4;
                int y = 9 + row * 4;
                
                if (nextShape[row][col] == 1) {
                    setColorAdaptive(graphics, 180, 180, 180);
                    graphics.fillRect(x, y, 4, 4);
                } else if (nextShape[row][col] == 4) {
                    graphics.drawImage(previewBlockImage, x, y, anchorTopLeft);
                }
            }
        }
    }

    /**
     * Draws the timer indicator at y 89 - dropTimer / 20, which is 44 on a fresh 900 timer and
     * sinks to 89 as time runs out; the black line just above it erases the top edge left by the
     * previous frame. Then prints the status message when messageTimer hits one of its trigger
     * values.
     */
    public final void drawStatusLabel(Graphics graphics) {
        if (messageTimer > -1) {
            messageTimer--;
        }
        
        graphics.setClip(98, 46, 11, 45);
        graphics.drawImage(spinnerImage, 98 - (spinnerFrame / 4 * 11), 89 - dropTimer / 20, anchorTopLeft);
        spinnerFrame++;
        
        if (spinnerFrame / 4 > 5) {
            spinnerFrame = 0;
        }
        
        graphics.setColor(0);
        graphics.drawLine(97, 88 - dropTimer / 20, 109, 88 - dropTimer / 20);
        graphics.setClip(11, 85, 72, 10);
        
        // Each message is drawn once when messageTimer reaches 200, 100 or 0 and then stays on
        // screen; 200 follows a clear because animateClear sets 201, and 0 follows a placement or
        // resetFlags.
        if (messageTimer == 200) {
            graphics.fillRect(11, 85, 76, 10);
            statLabel = "x combo";
            numberToDraw = lastCombo;
            // Digits start at x 11 and the combo label follows one cell after them; for combo 2,
            // digitX = 11 and the label is drawn at 23.
            digitX = 11 + 6 * (Integer.toString(numberToDraw).length() - 1);
            graphics.drawImage(comboLabelImage, 11 + 6 * (Integer.toString(numberToDraw).length() + 1), 86, anchorTopLeft);
            digitY = 85;
            drawNumber(graphics);
            
        } else if (messageTimer == 100) {
            graphics.fillRect(11, 85, 76, 10);
            statLabel = "score";
            numberToDraw = score;
            digitX = 11 + 6 * statLabel.length() + 6 * Integer.toString(numberToDraw).length();
            graphics.drawImage(scoreLabelImage, 11, 86, anchorTopLeft);
            digitY = 85;
            drawNumber(graphics);
            
        } else if (messageTimer == 0) {
            graphics.fillRect(11, 85, 76, 10);
            statLabel = "lines";
            numberToDraw = linesCleared;
            digitX = 11 + 6 * statLabel.length() + 6 * Integer.toString(numberToDraw).length();
            graphics.drawImage(linesLabelImage, 11, 86, anchorTopLeft);
            digitY = 85;
            drawNumber(graphics);
        }
    }

    /**
     * Repaints the board cells in the placed piece's box so the stamped cells and any cells
     * emptied by clearing cells show their new state.
     */
    public final void drawGridArea(Graphics graphics) {
        graphics.setClip(7, 3, 80, 80);
        
        for (rowIndex = pieceRow; rowIndex <= pieceRow + 3; rowIndex++) {
            for (colIndex = pieceCol; colIndex <= pieceCol + 3; colIndex++) {
                cellX = colIndex * 8 - 25;
                cellY = rowIndex * 8 - 29;
                
                switch (board[rowIndex][colIndex]) {
                    case 1:
                        graphics.setColor(0);
                        graphics.fillRect(cellX, cellY, 8, 8);
                        break;
                    case 2:
                        drawLockedBlock(graphics);
                        break;
                }
            }
        }
    }

    /**
     * Checks only columns and rows crossing the placed piece's box, clamped to the field, since a
     * line can only become full through a newly placed cell. A bomb cell (8) is not empty, so it
     * counts as filled and arms the bomb when its line fills.
     */
    public final void checkFullLines() {
        bombFound = 0;
        minCol = pieceCol;
        minRow = pieceRow;
        
        if (minCol < 4) {
            minCol = 4;
        }
        
        if (minRow < 4) {
            minRow = 4;
        }
        
        maxCol = pieceCol + 3;
        maxRow = pieceRow + 3;
        
        if (maxCol > 13) {
            maxCol = 13;
        }
        
        if (maxRow > 13) {
            maxRow = 13;
        }
        
        for (int col = minCol; col <= maxCol; col++) {
            bombFound = 0;
            emptyCellCount = 0;
            
            for (int cellRow = 4; cellRow <= 13; cellRow++) {
                switch (board[cellRow][col]) {
                    case 1:
                        emptyCellCount++;
                        break;
                    case 8:
                        bombFound = 1;
                }
            }
            
            // A full column or row counts once as a line, and columns and rows are scanned
            // separately, so one placement can clear both at once. fullLineCount adds up both for
            // scoring.
            if (emptyCellCount == 0) {
                if (bombFound == 1) {
                    bombArmed = 1;
                }
                
                linesCleared++;
                columnClearFlags[col] = 1;
                fullLineCount++;
            }
        }
        
        for (int row = minRow; row <= maxRow; row++) {
            bombFound = 0;
            emptyCellCount = 0;
            
            for (int cellCol = 4; cellCol <= 13; cellCol++) {
                switch (board[row][cellCol]) {
                    case 1:
                        emptyCellCount++;
                        break;
                    case 8:
                        bombFound = 1;
                }
            }
            
            if (emptyCellCount == 0) {
                if (bombFound == 1) {
                    bombArmed = 1;
                }
                
                linesCleared++;
                rowClearFlags[row] = 1;
                fullLineCount++;
            }
        }
        
        // With nothing to clear the next piece gets a full timer; after a clear the timer is reset
        // when play resumes.
        if (fullLineCount == 0) {
            dropTimer = fallDelay;
        }
    }

    /**
     * Each frame draws the flash strip in every flagged row and column through an 8-pixel clip,
     * offset by 8 * (clearAnimTimer / 4): 20 shows frame 5 and 4..7 frame 1. At 1 the line is
     * filled black.
     */
    public final void animateClear(Graphics graphics) {
        graphics.setColor(0);
        
        for (rowIndex = 4; rowIndex <= 13; rowIndex++) {
            cellY = 3 + (rowIndex - 4) * 8;
            
            if (rowClearFlags[rowIndex] == 1) {
                graphics.setClip(7, cellY, 80, 8);
                
                if (clearAnimTimer > 1) {
                    graphics.drawImage(rowFlashImage, 7, cellY - 8 * (clearAnimTimer / 4), anchorTopLeft);
                } else {
                    graphics.fillRect(7, cellY, 80, 8);
                }
            }
        }
        
        for (colIndex = 4; colIndex <= 13; colIndex++) {
            cellX = 7 + (colIndex - 4) * 8;
            
            if (columnClearFlags[colIndex] == 1) {
                graphics.setClip(cellX, 3, 8, 80);
                
                if (clearAnimTimer > 1) {
                    graphics.drawImage(columnFlashImage, cellX - 8 * (clearAnimTimer / 4), 3, anchorTopLeft);
                } else {
                    graphics.fillRect(cellX, 3, 8, 80);
                }
            }
        }
        
        clearAnimTimer--;
        
        if (clearAnimTimer == 0) {
            // Rows and columns share the 4..13 range, so one loop resets both flag arrays.
            for (rowIndex = 4; rowIndex <= 13; rowIndex++) {
                rowClearFlags[rowIndex] = 0;
                columnClearFlags[rowIndex] = 0;
            }
            
            // 201 makes drawStatusLabel show the combo on its next call, after its decrement to
            // 200.
            messageTimer = 201;
            fallDelay -= 2;
            score += 100 * (fullLineCount * fullLineCount);
            lastCombo = fullLineCount;
            fullLineCount = 0;
        }
    }

    /**
     * Empties flagged rows and columns inside the field only, so walls stay; a bomb cell in such a
     * line is emptied too, and drawExplosion handles the rest because checkFullLines set
     * bombArmed.
     */
    public final void clearMarkedLines() {
        // Only flags inside the piece's 4x4 box are cleared, which matches the range checkFullLines
        // marks.
        for (rowIndex = pieceRow; rowIndex <= pieceRow + 3; rowIndex++) {
            if (rowClearFlags[rowIndex] == 1) {
                for (colIndex = 4; colIndex <= 13; colIndex++) {
                    board[rowIndex][colIndex] = 1;
                }
            }
        }
        
        for (colIndex = pieceCol; colIndex <= pieceCol + 3; colIndex++) {
            if (columnClearFlags[colIndex] == 1) {
                for (rowIndex = 4; rowIndex <= 13; rowIndex++) {
                    board[rowIndex][colIndex] = 1;
                }
            }
        }
    }

    /**
     * Moves the preview shape into the active piece, may place a bomb, puts the piece at (7, 7)
     * and builds a new preview; nextShape is zeroed first because fillNextShape only writes filled
     * cells.
     */
    public final void spawnPiece() {
        for (rowIndex = 0; rowIndex <= 3; rowIndex++) {
            for (colIndex = 0; colIndex <= 3; colIndex++) {
                pieceShape[rowIndex][colIndex] = nextShape[rowIndex][colIndex];
            }
        }
        
        for (rowIndex = 0; rowIndex <= 3; rowIndex++) {
            for (colIndex = 0; colIndex <= 3; colIndex++) {
                nextShape[rowIndex][colIndex] = 0;
            }
        }
        
        // каждые 20 фигур на поле появляется бомба
        if (bombCounter == 20 && bombActive == 0) {
            // A bomb appears only if the chosen cell is empty; either way bombCounter restarts, so
            // a miss waits another 20 placements.
            bombCol = 6 + RandomSource.next(6);
            bombRow = 6 + RandomSource.next(6);
            
            if (board[bombRow][bombCol] == 1) {
                board[bombRow][bombCol] = 8;
                bombActive = 1;
                bombTimer = 2500;
            }
            
            bombCounter = 0;
        }
        
        // (7, 7) puts the 4x4 box over field cells 7..10.
        pieceRow = 7;
        pieceCol = 7;
        pieceColSaved = pieceCol;
        pieceRowSaved = pieceRow;
        
        nextType = pieceType;
        // Rerolls: a 2 is redrawn, values above 9 are redrawn twice and values above 15 once more,
        // then a remaining 2 is redrawn with bound 10 and 15 becomes 8.
        pieceType = RandomSource.next(18);
        
        if (pieceType == 2) {
            pieceType = RandomSource.next(18);
        }
        if (pieceType > 9) {
            pieceType = RandomSource.next(18);
        }
        if (pieceType > 9) {
            pieceType = RandomSource.next(18);
        }
        if (pieceType > 15) {
            pieceType = RandomSource.next(18);
        }
        if (pieceType == 2) {
            pieceType = RandomSource.next(10);
        } else if (pieceType == 15) {
            pieceType = 8;
        }
        
        fillNextShape();
        redrawNextPiece = 1;
    }

    /**
     * One frame of a live bomb: counts bombTimer down, draws the next animation frame and removes
     * the bomb when time runs out.
     */
    public final void drawBomb(Graphics graphics) {
        bombTimer--;
        
        // spinFrame / 2 selects an 8-pixel frame of bombImage; the counter climbs to 12 and then
        // restarts at 0.
        if (spinFrame / 2 >= 6) {
            spinFrame = 0;
        } else {
            spinFrame++;
        }
        
        graphics.setClip(bombCol * 8 - 25, bombRow * 8 - 29, 8, 8);
        graphics.drawImage(bombImage, bombCol * 8 - 25 - (spinFrame / 2) * 8, bombRow * 8 - 29, anchorTopLeft);
        
        // An uncleared bomb lasts 2500 play frames; then its cell becomes empty and is painted
        // black.
        if (bombTimer <= 0) {
            bombActive = 0;
            board[bombRow][bombCol] = 1;
            graphics.setColor(0);
            graphics.fillRect(bombCol * 8 - 25, bombRow * 8 - 29, 8, 8);
        }
    }

    /**
     * When armed, empties locked cells in the 5x5 square around the bomb and removes the bomb;
     * then draws a square growing from the centre of that area for 20 frames before blacking it
     * out and returning to play.
     */
    public final void drawExplosion(Graphics graphics) {
        if (bombArmed == 1) {
            for (rowIndex = bombRow - 2; rowIndex <= bombRow + 2; rowIndex++) {
                for (colIndex = bombCol - 2; colIndex <= bombCol + 2; colIndex++) {
                    if (board[rowIndex][colIndex] == 2) {
                        board[rowIndex][colIndex] = 1;
                    }
                }
            }
            
            bombActive = 0;
            bombCounter = 0;
            bombArmed = 0;
            explosionActive = 1;
            explosionFrame = 0;
            board[bombRow][bombCol] = 1;
        }
        
        if (explosionActive == 1) {
            // 7 + (bombCol - 6) * 8 equals (bombCol - 2) * 8 - 25, the pixel x of the 5x5 area's
            // left column; the same holds for y.
            cellX = 7 + (bombCol - 6) * 8;
            cellY = 3 + (bombRow - 6) * 8;
            
            graphics.setClip(7, 3, 80, 80);
            
            int color;
            // Frames 0..6 fade white to red as green and blue fall together, 7..13 shift red
            // toward orange, and 14..19 darken by subtracting from red and green.
            if (explosionFrame < 7) {
                color = 0xFFFFFF - 0x101 * (255 * explosionFrame / 7);
            } else if (explosionFrame < 14) {
                color = 0xFF0000 + 0x100 * (127 * (explosionFrame - 7) / 7);
            } else {
                color = 0xFE7F00 - 0x20100 * (127 * (explosionFrame - 14) / 6);
            }
            
            graphics.setColor(color);
            // The square is 2 * explosionFrame pixels wide and centred 20 pixels into the 40x40
            // area.
            graphics.fillRect(cellX + (20 - explosionFrame), cellY + (20 - explosionFrame), explosionFrame * 2, explosionFrame * 2);
            
            graphics.setClip(0, 0, 120, 96);
            explosionFrame++;
            
            // The test passes once explosionFrame reaches 20, so the blast lasts 20 frames; then
            // locked cells, piece and preview are repainted.
            if (explosionFrame / 2 >= 10) {
                bombRow = 0;
                bombCol = 0;
                explosionActive = 0;
                explosionFrame = 0;
                bombActive = 0;
                graphics.setColor(0);
                graphics.fillRect(cellX, cellY, 40, 40);
                graphics.setClip(0, 0, 120, 96);
                redrawLocked = 1;
                redrawActive = 1;
                redrawNextPiece = 1;
                gameState = STATE_PLAY;
            }
        }
    }

    /**
     * Writes only the filled cells of type nextType, so nextShape must be all zero beforehand.
     * Types 0..9, 16 and 17 use solid cells, 10..14 clearing cells and 15 one cell of value 5; any
     * other type leaves the preview empty.
     */
    public final void fillNextShape() {
        switch (nextType) {
            case 0:
                nextShape[1][0] = 1;
                nextShape[1][1] = 1;
                nextShape[1][2] = 1;
                nextShape[1][3] = 1;
                break;
            case 1:
                nextShape[1][0] = 1;
                nextShape[1][1] = 1;
                nextShape[1][2] = 1;
                nextShape[2][2] = 1;
                break;
            case 2:
                nextShape[1][0] = 1;
                nextShape[1][1] = 1;
                nextShape[2][1] = 1;
                nextShape[3][1] = 1;
                nextShape[3][2] = 1;
                break;
            case 3:
                nextShape[1][1] = 1;
                nextShape[1][2] = 1;
                nextShape[2][1] = 1;
                nextShape[2][2] = 1;
                break;
            case 4:
                nextShape[1][0] = 1;
                nextShape[1][1] = 1;
                nextShape[1][2] = 1;
                nextShape[2][1] = 1;
                break;
            case 5:
                nextShape[1][0] = 1;
                nextShape[1][1] = 1;
                nextShape[1][2] = 1;
                nextShape[2][0] = 1;
                nextShape[2][2] = 1;
                break;
            case 6:
                nextShape[2][0] = 1;
                nextShape[2][1] = 1;
                nextShape[1][1] = 1;
                nextShape[1][2] = 1;
                break;
            case 7:
                nextShape[1][0] = 1;
                nextShape[1][1] = 1;
                nextShape[2][1] = 1;
                nextShape[2][2] = 1;
                break;
            case 8:
                nextShape[1][1] = 1;
                nextShape[2][1] = 1;
                nextShape[2][2] = 1;
                break;
            case 9:
                nextShape[1][0] = 1;
                nextShape[1][1] = 1;
                nextShape[1][2] = 1;
                nextShape[2][0] = 1;
                break;
            case 10:
                nextShape[0][1] = 4;
                nextShape[1][0] = 4;
                nextShape[1][1] = 4;
                nextShape[1][2] = 4;
                nextShape[2][1] = 4;
                break;
            case 11:
                nextShape[1][0] = 4;
                nextShape[1][1] = 4;
                nextShape[1][2] = 4;
                nextShape[1][3] = 4;
                break;
            case 12:
                nextShape[1][1] = 4;
                nextShape[1][2] = 4;
                nextShape[1][3] = 4;
                nextShape[2][3] = 4;
                break;
            case 13:
                nextShape[2][0] = 4;
                nextShape[2][1] = 4;
                nextShape[1][1] = 4;
                nextShape[1][2] = 4;
                break;
            case 14:
                nextShape[1][0] = 4;
                nextShape[1][1] = 4;
                nextShape[1][2] = 4;
                nextShape[2][1] = 4;
                break;
            case 15:
                nextShape[1][1] = 5;
                break;
            case 16:
                nextShape[0][0] = 1;
                nextShape[1][0] = 1;
                nextShape[1][1] = 1;
                nextShape[2][1] = 1;
                nextShape[2][2] = 1;
                break;
            case 17:
                nextShape[1][0] = 1;
                nextShape[0][1] = 1;
                nextShape[1][1] = 1;
                nextShape[2][1] = 1;
                nextShape[1][2] = 1;
        }
    }

    /**
     * Saves the score if it beat highScore, then returns to the menu with recordLoaded cleared so
     * the menu reloads.
     */
    public final void returnToMenu() {
        if (score > highScore) {
            highScore = score;
            saveHighScore();
        }
        
        recordLoaded = 0;
        gameState = STATE_MAIN_MENU;
    }

    /**
     * The action input: skips a splash, picks a menu entry, leaves the results screen, or in play
     * tries to place the piece. render also calls it when dropTimer runs out, and only that case
     * can end the game.
     */
    public final void lockPiece() {
        if (gameState == STATE_INTRO1 || gameState == STATE_INTRO2) {
            fadeCounter = 0;
            
        } else if (gameState == STATE_MAIN_MENU) {
            // Entry 2 only displays the high score, so selecting it does nothing.
            switch (menuIndex) {
                case 0:
                    score = 0;
                    level = 1;
                    gameState = STATE_PLAY;
                    startGame(level);
                    break;
                case 1:
                    canvas.showInstructions();
                    gameState = STATE_INSTRUCTIONS;
                    menuIndex = 0;
                    break;
                case 3:
                    canvas.host.exitGame();
            }
        } else if (gameState == STATE_RESULTS) {
            returnToMenu();
            
        } else if (gameState == STATE_PLAY) {
            collisionCount = 0;
            
            // Solid cells (1 and 5) may not cover a locked cell or a bomb (codes 2 and above);
            // clearing cells (4) may cover anything.
            for (int shapeRow = 0; shapeRow <= 3; shapeRow++) {
                for (int shapeCol = 0; shapeCol <= 3; shapeCol++) {
                    switch (pieceShape[shapeRow][shapeCol]) {
                        case 1:
                            if (board[shapeRow + pieceRow][shapeCol + pieceCol] >= 2) {
                                collisionCount++;
                                shapeCol = 99;
                                shapeRow = 99;
                            }
                            break;
                        case 5:
                            if (board[shapeRow + pieceRow][shapeCol + pieceCol] >= 2) {
                                collisionCount++;
                                shapeCol = 99;
                                shapeRow = 99;
                            }
                    }
                }
            }
            
            // Any overlap vibrates; on a timeout it vibrates again and ends the game.
            if (collisionCount > 0) {
                DeviceControl.startVibra(50, 100L);
            }
            
            if (dropTimer <= 0) {
                if (collisionCount > 0) {
                    DeviceControl.startVibra(50, 100L);
                    // 212 starts drawStatsLine's cycle on the score.
                    messageTimer = 212;
                    
                    if (score > highScore) {
                        highScore = score;
                        saveHighScore();
                    }
                    
                    gameState = STATE_RESULTS;
                    screenDirty = true;
                    
                } else {
                    // A timeout without overlap restarts the timer and falls through to the
                    // placement below.
                    dropTimer = fallDelay;
                }
            }
            
            // Placing happens only without overlap. dropTimer is not reset here; checkFullLines
            // resets it when nothing is cleared.
            if (collisionCount == 0) {
                int period = 16;
                
                // цвет фигуры перебирает радугу по числу поставленных фигур
                int color;
                // Six 16-piece segments, 96 pieces per loop, each ramping one channel: red to
                // magenta, blue, cyan, green, yellow and back to red. pieceCount 20 is segment 1,
                // step 4, 255 * 4 / 16 = 63, giving 0xFF00FF - 0x3F0000 = 0xC000FF.
                if (pieceCount % (period * 6) < period) {
                    color = 0xFF0000 + 1 * (255 * (pieceCount % period) / period);
                } else if (pieceCount % (period * 6) < 2 * period) {
                    color = 0xFF00FF - 0x10000 * (255 * (pieceCount % period) / period);
                } else if (pieceCount % (period * 6) < 3 * period) {
                    color = 0x0000FF + 0x100 * (255 * (pieceCount % period) / period);
                } else if (pieceCount % (period * 6) < 4 * period) {
                    color = 0x00FFFF - 1 * (255 * (pieceCount % period) / period);
                } else if (pieceCount % (period * 6) < 5 * period) {
                    color = 0x00FF00 + 0x10000 * (255 * (pieceCount % period) / period);
                } else {
                    color = 0xFFFF00 - 0x100 * (255 * (pieceCount % period) / period);
                }
                
                score += 10;
                // messageTimer 1 makes the next drawStatusLabel print the lines count.
                messageTimer = 1;
                pieceCount++;
                bombCounter++;
                piecePlaced = 1;
                
                for (rowIndex = 0; rowIndex <= 3; rowIndex++) {
                    for (colIndex = 0; colIndex <= 3; colIndex++) {
                        switch (pieceShape[rowIndex][colIndex]) {
                            case 1:
                                cellColors[rowIndex + pieceRow][colIndex + pieceCol] = color;
                                board[rowIndex + pieceRow][colIndex + pieceCol] = 2;
                                break;
                            // A clearing cell empties the cell under it but leaves a bomb in
                            // place; cellColors is not changed.
                            case 4:
                                if (board[rowIndex + pieceRow][colIndex + pieceCol] != 8) {
                                    board[rowIndex + pieceRow][colIndex + pieceCol] = 1;
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * In play, requests a one-cell move left that render applies on its next call, unless a move
     * is still pending. In the menu it selects the previous entry, or returns to the first entry
     * and clears menuRepeat when menuRepeat is 2.
     */
    public final void moveLeft() {
        if (gameState == STATE_PLAY) {
            if (moveDx == 0 && moveDy == 0) {
                moveDx = -1;
                moveRequested = 1;
            }
        } else if (gameState == STATE_MAIN_MENU) {
            if (menuRepeat != 2) {
                menuIndex--;
            } else {
                menuIndex = 0;
                menuRepeat = 0;
            }
        }
    }

    /**
     * Same as moveLeft toward the right; the menu wraps in render.
     */
    public final void moveRight() {
        if (gameState == STATE_PLAY) {
            if (moveDx == 0 && moveDy == 0) {
                moveDx = 1;
                moveRequested = 1;
            }
        } else if (gameState == STATE_MAIN_MENU) {
            if (menuRepeat != 2) {
                menuIndex++;
            } else {
                menuIndex = 0;
                menuRepeat = 0;
            }
        }
    }

    /**
     * Pieces move up as well as down; nothing pulls them down, and only dropTimer forces a
     * placement.
     */
    public final void moveUp() {
        if (gameState == STATE_PLAY) {
            if (moveDx == 0 && moveDy == 0) {
                moveDy = -1;
                moveRequested = 1;
            }
        }
    }

    public final void moveDown() {
        if (gameState == STATE_PLAY) {
            if (moveDx == 0 && moveDy == 0) {
                moveDy = 1;
                moveRequested = 1;
            }
        }
    }

    /**
     * Rotates pieceShape with new[r][c] = old[3 - c][r], turning the top row into the right
     * column. Only walls block the result; if any rotated cell lands on a wall, tempShape restores
     * the old shape.
     */
    public final void rotateClockwise() {
        if (gameState == STATE_PLAY) {
            collisionCount = 0;
            
            int[][] tempShape = new int[4][4];
            
            for (rowIndex = 0; rowIndex < 4; rowIndex++) {
                for (colIndex = 0; colIndex < 4; colIndex++) {
                    tempShape[rowIndex][colIndex] = pieceShape[rowIndex][colIndex];
                }
            }
            
            for (rowIndex = 0; rowIndex < 4; rowIndex++) {
                for (colIndex = 0; colIndex < 4; colIndex++) {
                    pieceShape[rowIndex][colIndex] = tempShape[3 - colIndex][rowIndex];
                    
                    if (board[rowIndex + pieceRow][colIndex + pieceCol] == 3 && pieceShape[rowIndex][colIndex] >= 1) {
                        collisionCount++;
                    }
                }
            }
            
            if (collisionCount > 0) {
                for (rowIndex = 0; rowIndex < 4; rowIndex++) {
                    for (colIndex = 0; colIndex < 4; colIndex++) {
                        pieceShape[rowIndex][colIndex] = tempShape[rowIndex][colIndex];
                    }
                }
            } else {
                // On success the saved position is refreshed and both redraw flags set; with both
                // deltas 0, eraseMovedPiece repaints the box plus the row above.
                pieceColSaved = pieceCol;
                pieceRowSaved = pieceRow;
                redrawActive = 1;
                redrawPiece = 1;
            }
        }
    }

    /**
     * Rotates the other way with new[r][c] = old[c][3 - r], turning the top row into the left
     * column; the wall test and restore work as in rotateClockwise.
     */
    public final void rotateCounterClockwise() {
        if (gameState == STATE_PLAY) {
            collisionCount = 0;
            
            int[][] tempShape = new int[4][4];
            
            for (rowIndex = 0; rowIndex < 4; rowIndex++) {
                for (colIndex = 0; colIndex < 4; colIndex++) {
                    tempShape[rowIndex][colIndex] = pieceShape[rowIndex][colIndex];
                }
            }
            
            for (rowIndex = 0; rowIndex < 4; rowIndex++) {
                for (colIndex = 0; colIndex < 4; colIndex++) {
                    pieceShape[rowIndex][colIndex] = tempShape[colIndex][3 - rowIndex];
                    
                    if (board[rowIndex + pieceRow][colIndex + pieceCol] == 3 && pieceShape[rowIndex][colIndex] >= 1) {
                        collisionCount++;
                    }
                }
            }
            
            if (collisionCount > 0) {
                for (rowIndex = 0; rowIndex < 4; rowIndex++) {
                    for (colIndex = 0; colIndex < 4; colIndex++) {
                        pieceShape[rowIndex][colIndex] = tempShape[rowIndex][colIndex];
                    }
                }
            } else {
                pieceColSaved = pieceCol;
                pieceRowSaved = pieceRow;
                redrawActive = 1;
                redrawPiece = 1;
            }
        }
    }

    /**
     * Draws text in black at three offsets under a white copy at (x - 1, y - height / 2 + 2), so
     * it is vertically centred on y, and returns its width in pixels.
     */
    public final int drawText(Graphics graphics, String text, int x, int y, int anchor) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        int fontHeight = font.getHeight();
        int textWidth = font.stringWidth(text);
        int startY = y - fontHeight / 2;
        
        graphics.setColor(0);
        graphics.drawString(text, x, startY + 2, anchor);
        graphics.drawString(text, x - 2, startY + 2, anchor);
        graphics.drawString(text, x - 1, startY + 3, anchor);
        
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x - 1, startY + 2, anchor);
        
        return textWidth;
    }

    /**
     * In gray mode the smallest channel becomes the gray level: 180, 180, 180 stays 180 and 200,
     * 100, 50 becomes 50.
     */
    public final void setColorAdaptive(Graphics graphics, int red, int green, int blue) {
        if (rgbMode) {
            graphics.setColor(red, green, blue);
        } else {
            int gray = red;
            if (green < gray) gray = green;
            if (blue < gray) gray = blue;
            graphics.setColor(gray, gray, gray);
        }
    }

    /**
     * Decodes an image from length bytes of resourceBytes starting at offset.
     */
    public final Image loadSprite(int offset, int length) {
        return Image.createImage(resourceBytes, offset, length);
    }

    /**
     * Reads resource /d into a 27913-byte buffer once. readFully throws if the stream ends early,
     * and every exception is swallowed; the buffer is allocated before reading, so after a failed
     * read it is non-null and later calls do not read again.
     */
    public final void loadResources() {
        if (resourceBytes == null) {
            try {
                InputStream inputStream = this.getClass().getResourceAsStream("/d");
                resourceBytes = new byte[27913];
                try {
                    new DataInputStream(inputStream).readFully(resourceBytes);
                } finally {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
