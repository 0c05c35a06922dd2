/*
 * Plays the game end to end through Game's key helpers, one test per feature, and judges each
 * result by polling fields of the one shared GameScreen with waitFor. Every test runs on the same
 * live MIDlet and loop thread, so each first gets to a known point with toMap or play rather than
 * relying on where the last test stopped. Checks that something did not happen use a fixed sleep
 * and then assert the old value. job14 swaps the record store manager and puts it back in a
 * finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.nokia.mid.sound.Sound;

/** One test for each job of the game, played through its keys. */
public class JobsTest extends Game {

    @BeforeClass
    public static void startGame() {
        // Game.start launches the emulator only while no screen is held, so this class and
        // RulesTest share one running game.
        start();
    }

    static int coinsLeft() {
        int coins = 0;
        for (int i = 0; i < screen.itemCount; i++) {
            // Counts items in state 2 that are still alive; job05 compares this count before and
            // after a trip through a door.
            coins += screen.itemList[i].state == 2 && screen.itemList[i].alive ? 1 : 0;
        }
        return coins;
    }

    /** The stomp: rise a little, let the balloon out, and land fast. */
    static void stomp(int x) {
        // Waits for any death scene to end so the placement and key presses act on a live player.
        assertTrue(waitFor(() -> !screen.player.dying, 2000));
        // Feet go to y 60, above the floor at 112, with energy 32 (twice the 16 a stage starts
        // with in job04), so the short UP press rises before DOWN is held to come down.
        place(x, 60);
        screen.player.energy = 32;
        press(UP);
        hold(DOWN, 250);
    }

    /** The key toggles sound, the choice is saved at once, and a second press turns it back. */
    static void toggleSoundSaved(int key) {
        boolean sound = screen.soundOn;
        press(key);
        assertTrue(waitFor(() -> screen.soundOn != sound, 2000));
        // The field is put back by hand and then reloaded, so the toggled value can only return if
        // the key press already wrote it to the record store.
        screen.soundOn = sound;
        assertTrue(screen.loadProgress());
        assertEquals(!sound, screen.soundOn);
        sleep(400);
        // The second press returns sound to its starting value for the tests that follow.
        press(key);
        assertTrue(waitFor(() -> screen.soundOn == sound, 2000));
    }

    /** Starts the game again from its loading step, as a new start of the MIDlet does. */
    static void restart() {
        // Clearing loadingDots and setting screen state -1 sends the game back through loading; it
        // ends on the title (9) or, as job14 expects when saving fails, on screen 19.
        screen.loadingDots = 0;
        GameScreen.screenState = -1;
        assertTrue(waitFor(() -> GameScreen.screenState == 9 || GameScreen.screenState == 19, 20000));
    }

    @Test
    public void job01StartLoadsEverythingAndSaves() throws Exception {
        // After start, loading is expected to have reached 15 dots and written a 40-byte record 1
        // to store "s".
        assertEquals(15, screen.loadingDots);
        RecordStore store = RecordStore.openRecordStore("s", false);
        assertEquals(40, store.getRecordSize(1));
        store.closeRecordStore();
        // A block arrives whole even when the stream hands it over a byte at a time.
        screen.dataStream = new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 3, 7, 8, 9}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertArrayEquals(new byte[] {7, 8, 9}, screen.readBytes());
        // The loop stopped by pauseGame runs again on startThread.
        toMap();
        // The thread is taken before pauseGame, and join waits up to 5 s for it to end, so
        // startThread does not start a loop beside one still running.
        Thread loop = screen.gameThread;
        screen.pauseGame();
        loop.join(5000);
        screen.startThread();
        // Reaching the title from the map shows the restarted loop handles keys again.
        press(SOFT_RIGHT);
        assertTrue(waitFor(() -> GameScreen.screenState == 9, 3000));
    }

    @Test
    public void job02TitleTogglesSoundAndOpensTheMap() {
        toMap();
        // From the map, SOFT_RIGHT opens the title with option 0 selected, where FIRE toggles
        // sound.
        press(SOFT_RIGHT);
        assertTrue(waitFor(() -> GameScreen.screenState == 9 && screen.selectedOption == 0, 3000));
        toggleSoundSaved(FIRE);
        // RIGHT is released only after the map shows, so it stays held for as long as the loop
        // takes to react.
        screen.keyPressed(RIGHT);
        assertTrue(waitFor(() -> GameScreen.screenState == 15, 3000));
        screen.keyReleased(RIGHT);
    }

    @Test
    public void job03MapMovesOnlyFromReachedNodesAndEntersStages() {
        toMap();
        // LEFT is expected to be refused at node 30 while RIGHT moves to 29; at node 5 RIGHT is
        // refused and LEFT moves to 4. The 200 ms sleeps give a refused move time to show.
        screen.currentNode = 30;
        press(LEFT);
        sleep(200);
        assertEquals(30, screen.currentNode);
        press(RIGHT);
        assertTrue(waitFor(() -> screen.currentNode == 29, 1000));
        screen.currentNode = 5;
        press(RIGHT);
        sleep(200);
        assertEquals(5, screen.currentNode);
        press(LEFT);
        assertTrue(waitFor(() -> screen.currentNode == 4, 1000));
        assertTrue(waitFor(() -> screen.animationTick > 4, 3000));
        press(FIRE);
        // Entering node 4 passes through screen 14, sub-state 1, before play (screen 4) on stage
        // 23, so node and stage numbers differ.
        assertTrue(waitFor(() -> GameScreen.screenState == 14 && GameScreen.screenSubState == 1, 5000));
        assertTrue(waitFor(() -> GameScreen.screenState == 4, 5000));
        assertEquals(23, screen.currentStage);
        toMap();
        press(SOFT_RIGHT);
        assertTrue(waitFor(() -> GameScreen.screenState == 9, 2000));
    }

    @Test
    public void job04PlayWalksRisesFallsAndAttacks() {
        play(1);
        // Half a second of RIGHT takes the feet past x 60 and scrolls the view, yet energy stays
        // 16: walking uses none.
        hold(RIGHT, 500);
        assertTrue(screen.player.feetX > 60);
        assertEquals(16, screen.player.energy);
        assertTrue(waitFor(() -> screen.viewX > 0, 1000));
        int feet = screen.player.feetY;
        // Held UP lifts the feet more than 8 px, changes hudState and drains energy; DOWN after
        // release brings the feet back to the same height in mode 0.
        screen.keyPressed(UP);
        assertTrue(waitFor(() -> screen.player.feetY < feet - 8 && screen.hudState != 0, 2000));
        assertTrue(waitFor(() -> screen.player.energy < 16, 3000));
        screen.keyReleased(UP);
        hold(DOWN, 300);
        assertTrue(waitFor(() -> screen.player.feetY == feet && screen.player.mode == 0, 3000));
        // Mode 8 is the attack mode in which Sprite.tick knocks out a monster up to 20 px in
        // front.
        press(FIRE);
        assertTrue(waitFor(() -> screen.player.mode == 8, 1000));
    }

    @Test
    public void job05ItemsCoinsDoorsBalloonsAndTheGoal() {
        play(1);
        hold(RIGHT, 350);
        assertTrue(waitFor(() -> screen.score == 1, 1000));
        // The door leads to the sub-area, whose two coins lie on the way, and back.
        int coins = coinsLeft();
        // hoveredItem 2 marks the door at 448, 112; FIRE loads stage 2 with background 4.
        place(448, 112);
        assertTrue(waitFor(() -> screen.hoveredItem == 2, 1000));
        press(FIRE);
        assertTrue(waitFor(() -> screen.currentStage == 2 && screen.backgroundId == 4, 2000));
        hold(RIGHT, 600);
        assertTrue(waitFor(() -> screen.score == 3, 1000));
        // The door at 24, 112 leads back; the coin count must match the one taken before leaving,
        // and the score keeps its 3.
        place(24, 112);
        press(FIRE);
        assertTrue(waitFor(() -> screen.currentStage == 0, 2000));
        assertEquals(coins, coinsLeft());
        assertEquals(3, screen.score);
        // The goal with balloons left pans the camera to one and back.
        place(488, 112);
        assertTrue(waitFor(() -> screen.hoveredItem == 1000, 1000));
        press(FIRE);
        assertTrue(waitFor(() -> GameScreen.screenSubState == 3, 3000));
        assertTrue(waitFor(() -> GameScreen.screenSubState == 0 && !screen.cameraMoving, 8000));
        assertEquals(4, GameScreen.screenState);
        // The balloon at 136, 64 leaves one; the last at 248, 55 moves the camera again and sets
        // the goal's frame to 1.
        place(136, 64);
        assertTrue(waitFor(() -> screen.balloonsLeft == 1, 1000));
        place(248, 55);
        assertTrue(waitFor(() -> screen.cameraMoving, 1000));
        assertTrue(waitFor(() -> screen.itemList[screen.goalIndex].frame == 1, 8000));
        assertTrue(waitFor(() -> GameScreen.screenSubState == 0 && !screen.cameraMoving, 8000));
        // With no balloons left, FIRE on the goal ends on the map with stageProgress[1] at 3,
        // equal to the score.
        place(488, 112);
        assertTrue(waitFor(() -> screen.hoveredItem == 1000, 1000));
        press(FIRE);
        assertTrue(waitFor(() -> GameScreen.screenState == 15, 5000));
        assertEquals(3, screen.stageProgress[1]);
    }

    @Test
    public void job06ObstaclesReactToTheBoy() {
        play(1);
        Actor[] obstacles = screen.obstacleList;
        place(72, 62);                          // 0: a platform to stand on
        // Platform 0's top is at 64, 2 px below where the feet were put.
        assertTrue(waitFor(() -> screen.player.feetY == 64, 1000));
        place(124, 70);                         // 1: sinks while stood on, rises back
        assertTrue(waitFor(() -> obstacles[1].y > 74, 2000));
        place(60, 112);
        // Obstacle 1 rests at 72: it sinks past 74 under the feet and returns to exactly 72 once
        // the player is moved away.
        assertTrue(waitFor(() -> obstacles[1].y == 72, 3000));
        place(216, 62);                         // 2: the trap shakes, then flies off
        assertTrue(waitFor(() -> obstacles[2].frame == 1, 1000));
        assertTrue(waitFor(() -> obstacles[2].y < 60, 4000));
        place(184, 100);                        // 4: the trampoline throws him up
        assertTrue(waitFor(() -> screen.player.feetY < 60, 3000));
        int x = obstacles[5].x;                 // 5: moves, and carries him
        assertTrue(waitFor(() -> obstacles[5].x != x, 1000));
        // Placed 12 px into the moving obstacle 5, the feet must drift more than 4 px with it and
        // stay on its top.
        place(obstacles[5].x + 12, 72);
        int feetX = screen.player.feetX;
        assertTrue(waitFor(() -> Math.abs(screen.player.feetX - feetX) > 4
                && screen.player.feetY == obstacles[5].y, 2000));
        int hits = screen.player.hitCount;
        place(408, 48);                         // 6: the spikes hurt
        assertTrue(waitFor(() -> screen.player.hitCount == hits + 1, 2000));
        stomp(300);                             // 3: the stomp shakes the block loose
        assertTrue(waitFor(() -> obstacles[3].phase > 0, 3000));
        assertTrue(waitFor(() -> obstacles[3].y == 96, 4000));
    }

    @Test
    public void job07MonstersWalkThrowHurtAndAreBeaten() {
        play(4);
        Sprite walker = screen.monsterList[0];
        place(100, 112);
        int facing = walker.facing;
        assertTrue(waitFor(() -> walker.facing != facing, 4000));
        int hits = screen.player.hitCount;
        // Touching it costs a hit and switches it to kind 6; once the player is away its 32-tick
        // cheer ends and it stands at kind 0.
        place(160, 112);
        assertTrue(waitFor(() -> walker.kind == 6 && screen.player.hitCount == hits + 1, 3000));
        place(100, 112);
        assertTrue(waitFor(() -> walker.kind == 0, 3000));

        play(5);
        Sprite thrower = screen.monsterList[0];
        // Within 64 px ahead in its row the monster throws (kind 11); hitCount is expected to
        // reach exactly 1.
        place(130, 112);
        assertTrue(waitFor(() -> thrower.kind == 11, 2000));
        assertTrue(waitFor(() -> screen.player.hitCount == 1, 2000));
        // The stomp at 205 lands within 32 px and stuns it (kind 8); touching it at 190 knocks it
        // out, and it falls until it leaves the level.
        stomp(205);
        assertTrue(waitFor(() -> thrower.kind == 8, 3000));
        place(190, 112);
        assertTrue(waitFor(() -> thrower.kind == 7, 1000));
        assertTrue(waitFor(() -> !thrower.active, 2000));

        play(5);
        place(203, 112);
        // With facing 2, Sprite measures front as feetX less the monster's centre, so the attack
        // from 203 needs that centre 0 to 20 px to the left.
        screen.player.facing = 2;
        press(FIRE);
        assertTrue(waitFor(() -> screen.monsterList[0].kind == 7, 2000));
    }

    @Test
    public void job08TheCloudRisesPushesAndDrowns() {
        play(3);
        int deaths = GameScreen.deathCount;
        assertTrue(waitFor(() -> screen.followingMode, 10000));
        // Node 3's stage turns followingMode on, puts the player in mode 3 with its effect shown
        // and raises obstacle 0 above y 208 before the stage ends in a death.
        assertTrue(waitFor(() -> screen.player.mode == 3 && screen.player.effectVisible, 10000));
        assertTrue(waitFor(() -> screen.obstacleList[0].y < 208, 5000));
        assertTrue(waitFor(() -> GameScreen.screenState == 15, 20000));
        assertEquals(deaths + 1, GameScreen.deathCount);
    }

    @Test
    public void job09TheFourthHitStartsTheDeathScene() {
        play(4);
        screen.player.energy = 32;
        place(160, 112);
        assertTrue(waitFor(() -> screen.player.hitCount == 1 && screen.player.flickerTimer > 0, 5000));
        // 32 less the 4 that Sprite's takeDamage(-4) removes gives 28.
        assertEquals(28, screen.player.energy);
        // Staying by the monster lets hits repeat until screen 7 with the player in mode 5, then
        // screen 16, where FIRE returns to the map.
        assertTrue(waitFor(() -> GameScreen.screenState == 7, 25000));
        assertEquals(5, screen.player.mode);
        assertTrue(waitFor(() -> GameScreen.screenState == 16, 15000));
        press(FIRE);
        assertTrue(waitFor(() -> GameScreen.screenState == 15, 3000));
    }

    @Test
    public void job10PauseTogglesSoundAndLeaves() {
        play(1);
        press(SOFT_LEFT);
        assertTrue(waitFor(() -> screen.paused, 1000));
        sleep(300);
        // KEY_2 toggles sound while paused and is saved at once; SOFT_RIGHT then leaves only once
        // unpaused.
        toggleSoundSaved(KEY_2);
        press(SOFT_LEFT);
        assertTrue(waitFor(() -> !screen.paused, 1000));
        sleep(300);
        press(SOFT_RIGHT);
        assertTrue(waitFor(() -> GameScreen.screenState == 15, 5000));
    }

    @Test
    public void job11ScriptedStageTeachesEachKey() {
        play(2);
        assertEquals(1, GameScreen.scriptIndex);
        play(0);
        // Node 2 sets scriptIndex 1; node 0's stage is scripted and waits at eventArg -13 with
        // hint key 7, when LEFT must not move the player.
        assertTrue(GameScreen.scriptedStage);
        assertTrue(waitFor(() -> screen.eventArg == -13 && screen.hintKey == 7, 3000));
        int x = screen.player.feetX;
        hold(LEFT, 300);
        assertEquals(x, screen.player.feetX);
        int[] keys = {RIGHT, UP, DOWN, LEFT, FIRE};
        int[] next = {-10, -11, -12, -14, 0};
        // Each key moves eventArg to the value at its index in next, ending at 0, and the stage
        // then ends on the map with a non-negative progress entry.
        for (int i = 0; i < keys.length; i++) {
            int arg = next[i];
            screen.keyPressed(keys[i]);
            assertTrue(waitFor(() -> screen.eventArg == arg, 5000));
            screen.keyReleased(keys[i]);
        }
        assertTrue(screen.player.feetX > x);
        assertTrue(waitFor(() -> GameScreen.screenState == 15, 5000));
        assertTrue(screen.stageProgress[0] >= 0);
    }

    @Test
    public void job12TotalsShowAndReturn() {
        toMap();
        screen.currentNode = 32;
        press(FIRE);
        // Node 32 opens the totals screen (17); FIRE there returns to the map.
        assertTrue(waitFor(() -> GameScreen.screenState == 17, 2000));
        sleep(200);
        press(FIRE);
        assertTrue(waitFor(() -> GameScreen.screenState == 15, 2000));
    }

    @Test
    public void job13ProgressSurvivesARestart() {
        toMap();
        // Values set before entering node 6 are scrambled after leaving, so after restart each can
        // only come back from the record saved by that visit.
        screen.currentNode = 6;
        screen.stageProgress[6] = 2;
        screen.musicOn = false;
        GameScreen.deathCount = 7;
        press(FIRE);
        toMap();
        screen.currentNode = 0;
        screen.stageProgress[6] = -1;
        screen.musicOn = true;
        GameScreen.deathCount = 0;
        restart();
        assertEquals(6, screen.currentNode);
        assertEquals(2, screen.stageProgress[6]);
        assertFalse(screen.musicOn);
        assertEquals(7, GameScreen.deathCount);
    }

    /** A device whose record store has no room left. */
    static class FullStore extends MemoryRecordStoreManager {
        /**
         * Reports no free space for any store; job14 expects saving to fail under it.
         */
        public int getSizeAvailable(RecordStoreImpl store) {
            return 0;
        }
    }

    @Test
    public void job14SaveFailureShowsTheCreditsText() {
        toMap();
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager store = emulator.getRecordStoreManager();
        // The manager is put back in finally so later tests save normally even when an assertion
        // fails.
        emulator.setRecordStoreManager(new FullStore());
        try {
            restart();
            // With saving failed, restart ends on screen 19 instead of the title; its credit text
            // advances on its own and FIRE goes on to the title.
            assertEquals(19, GameScreen.screenState);
            assertTrue(screen.saveFailed);
            int index = screen.creditIndex;
            assertTrue(waitFor(() -> screen.creditIndex != index, 4000));
            press(FIRE);
            assertTrue(waitFor(() -> GameScreen.screenState == 9, 2000));
        } finally {
            emulator.setRecordStoreManager(store);
        }
    }

    @Test
    public void job15SoundsPlayOnlyWhileSoundIsOn() throws Exception {
        toMap();
        // sounds is private and static, so reflection reads it to check its 21 entries and the
        // playing flag of entry 4.
        Field field = AudioKeyManager.class.getDeclaredField("sounds");
        field.setAccessible(true);
        Sound[] sounds = (Sound[]) field.get(null);
        assertEquals(21, sounds.length);
        screen.soundOn = true;
        screen.currentNode = 3;
        press(LEFT);
        assertTrue(waitFor(() -> AudioKeyManager.currentSound == 4 && sounds[4].playing, 1000));
        // With sound off, neither playSound(0, 1) nor a map move may leave a current sound other
        // than 0; soundOn is switched back on for later tests.
        screen.soundOn = false;
        AudioKeyManager.playSound(0, 1);
        press(LEFT);
        sleep(200);
        assertEquals(0, AudioKeyManager.currentSound);
        screen.soundOn = true;
    }
}
