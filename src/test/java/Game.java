import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM under MicroEmulator's Headless runner, and drives the game
 * through its keys as a player does.
 */
public class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, KEY_2 = 50;

    static GameScreen screen;

    static synchronized GameScreen start() {
        if (screen == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BalloonHeadedBoy"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen, 10000);
            screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (!waitFor(() -> GameScreen.screenState == 9, 20000)) {
                throw new IllegalStateException("the title did not show: screen " + GameScreen.screenState);
            }
        }
        return screen;
    }

    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void hold(int key, long millis) {
        screen.keyPressed(key);
        sleep(millis);
        screen.keyReleased(key);
        sleep(60);
    }

    static void press(int key) {
        hold(key, 80);
    }

    /** From wherever the game is, back to the map. */
    static void toMap() {
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.screenState != 15 && System.currentTimeMillis() < end) {
            switch (GameScreen.screenState) {
                case 4:
                    press(screen.paused ? SOFT_LEFT : SOFT_RIGHT);
                    break;
                case 0: case 9:
                    press(SOFT_RIGHT);
                    break;
                case 7: case 16:
                    if (screen.tickCount > GameScreen.panDelay) {
                        press(FIRE);
                    }
                    break;
                case 17: case 19:
                    press(FIRE);
                    break;
            }
            sleep(50);
        }
        if (GameScreen.screenState != 15) {
            throw new IllegalStateException("not on the map: screen " + GameScreen.screenState);
        }
    }

    /** Enters the stage of a map node and waits for play. */
    static void play(int node) {
        toMap();
        screen.currentNode = node;
        press(FIRE);
        if (!waitFor(() -> GameScreen.screenState == 4 && !screen.cameraMoving, 10000)) {
            throw new IllegalStateException("no play: screen " + GameScreen.screenState);
        }
    }

    /** Puts the player's feet at x, y (pixels), as a spawn does. */
    static void place(int x, int y) {
        screen.player.spawnAt(x, y);
        sleep(100);
    }

    /** Stops the game loop, so a rule can be tried on the game's state alone. */
    static void freeze() {
        toMap();
        Thread loop = screen.gameThread;
        screen.stopThread();
        try {
            loop.join(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the game loop again, on the map. */
    static void thaw() {
        GameScreen.screenState = 15;
        screen.startThread();
    }
}
