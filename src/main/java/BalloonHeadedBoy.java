import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas and runs its loop.
 */
public class BalloonHeadedBoy extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }

    // showNotify pauses play when the canvas comes back.
    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.pauseGame();
        }
    }
}
