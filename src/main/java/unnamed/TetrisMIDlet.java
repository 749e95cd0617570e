package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Мидлет игры: его запускает телефон
 */
public class TetrisMIDlet extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; only the first call builds the canvas and starts its
        // loop thread.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            new Thread(canvas).start();
        }
        
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The game loop ends once it is no longer the MIDlet's canvas.
        canvas = null;
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
