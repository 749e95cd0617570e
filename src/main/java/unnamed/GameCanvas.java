/*
 * Runs the game on a full-screen MIDP canvas: a thread started by the MIDlet runs run(), which
 * repaints about every 50 ms, and paint hands a vertically offset Graphics to TetrisGame.render.
 * keyPressed turns keys into calls on the same TetrisGame, which gets this canvas at construction.
 * The instructions Form is built on first use, and its Back command returns to this canvas in the
 * main-menu state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Полноэкранный холст игры: игровой цикл, клавиши и экран инструкций
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
    public TetrisMIDlet host;
    public TetrisGame game;
    public int canvasWidth;
    public int canvasHeight;
    public int splashMode;
    public Form instructions;

    public GameCanvas(TetrisMIDlet midlet) {
        host = midlet;
        setFullScreenMode(true);
        game = new TetrisGame(Display.getDisplay(midlet).isColor(), this);
    }

    /** The game loop: one frame every 50 ms until the MIDlet lets go of this canvas. */
    public void run() {
        while (host.canvas == this) {
            repaint();
            // serviceRepaints blocks until the queued paint has run, so frames never pile up and
            // each takes at least the 50 ms sleep.
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The offset is (height - 96) >> 1, because minus binds tighter than shift: a 208-pixel screen
     * puts the game area at y = 56.
     */
    protected void paint(Graphics graphics) {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        
        // At 1 the whole canvas is filled black before the game draws, covering pixels outside the
        // game area.
        if (splashMode == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        
        // The 120x96 game area is centred vertically.
        graphics.translate(0, canvasHeight - 96 >> 1);
        game.render(graphics);
    }

    protected void keyPressed(int keyCode) {
        // Keys 1 and 3 are matched by key code before getGameAction, so they turn the piece even
        // on devices that map them to a game action. Other keys with no listed action do nothing.
        if (keyCode == KEY_NUM1) {
            game.rotateCounterClockwise();
        } else if (keyCode == KEY_NUM3) {
            game.rotateClockwise();
        } else {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    game.moveLeft();
                    break;
                case RIGHT:
                    game.moveRight();
                    break;
                case UP:
                    game.moveUp();
                    break;
                case DOWN:
                    game.moveDown();
                    break;
                case FIRE:
                    game.lockPiece();
            }
        }
    }

    public void showInstructions() {
        // The form is built once and reused on later visits.
        if (instructions == null) {
            instructions = new Form("Instructions");
            instructions.append("Fill a row or a column of the 10x10 field to clear it.\n"
                    + "Arrows: move the piece; 1 and 3: turn it; FIRE: place it.\n"
                    + "Pieces do not fall: place each before its timer runs out, or the game ends "
                    + "if it lies on a block then.\n"
                    + "A piece scores 10; n lines cleared at once score 100 x n x n.\n"
                    + "Bonus pieces clear the blocks they are placed on. "
                    + "A line cleared through a bomb blasts the blocks around it.");
            instructions.addCommand(new Command("Back", Command.BACK, 1));
            instructions.setCommandListener(this);
        }
        
        Display.getDisplay(host).setCurrent(instructions);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Every command from the form ends up here, and Back is the only one added.
        game.gameState = TetrisGame.STATE_MAIN_MENU;
        // The first paint clears what the form left around the game area.
        splashMode = 1;
        Display.getDisplay(host).setCurrent(this);
    }
}
