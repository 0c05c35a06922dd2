/*
 * Tries single rules directly on GameScreen, Player, Sprite and AudioKeyManager while the loop
 * thread is stopped, so only the test changes state between a call and its assertion. Before each
 * test freeze returns to the map and joins the loop, then the player is respawned at 20, 112 with
 * counters reset and dying cleared; after each test thaw sets the map state and starts the loop
 * again. load reloads one stage, and the tests then call collision, monster ticks, the event
 * script and the save code step by step, putting back some of the fields they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, tried with the game loop stopped. */
public class RulesTest extends Game {

    @BeforeClass
    public static void startGame() {
        // Shares the one running game with JobsTest.
        start();
    }

    @Before
    public void stopLoop() {
        freeze();
        // Respawning and zeroing counters lets each test count hits from 0 on a live player.
        screen.player.spawnAt(20, 112);
        screen.player.resetCounters();
        screen.player.dying = false;
    }

    @After
    public void startLoop() {
        // Screen state 15 is set before the loop starts, so the next freeze finds the map at once.
        thaw();
    }

    static void load(int stage) {
        // load passes -1 as the entry argument; the revisit test passes 0 and gets door positions
        // as spawns.
        screen.currentStage = stage;
        screen.resetLevelSlots();
        screen.loadLevel(stage, -1);
    }

    @Test
    public void keyGroupsAndTheQueueWrap() {
        // KEY_2 sets groups 2 and 10, which pollKey returns in that order, then -66 once empty;
        // releasing it clears group 10, and an unmapped code gives null.
        AudioKeyManager.flushKeys();
        AudioKeyManager.pressKey(KEY_2);
        assertTrue(AudioKeyManager.keyPressed[2] && AudioKeyManager.keyPressed[10]);
        assertEquals(2, AudioKeyManager.pollKey());
        assertEquals(10, AudioKeyManager.pollKey());
        assertEquals(-66, AudioKeyManager.pollKey());
        AudioKeyManager.releaseKey(KEY_2);
        assertFalse(AudioKeyManager.keyPressed[10]);
        assertNull(AudioKeyManager.getKeyGroup(99));
        // 25 keys into a ring of 20: the six oldest (down) are dropped, 19 remain.
        for (int i = 0; i < 25; i++) {
            AudioKeyManager.pressKey(i < 6 ? DOWN : UP);
        }
        // UP also polls as group 10, so counting stops at the first other value; a DOWN left at
        // the head would give 0.
        int count = 0;
        while (AudioKeyManager.pollKey() == 10) {
            count++;
        }
        assertEquals(19, count);
        AudioKeyManager.pressKey(UP);
        // reset empties the queue, so the UP just pressed is not returned; clearKeys leaves no key
        // held for the next test.
        AudioKeyManager.reset();
        assertEquals(-66, AudioKeyManager.pollKey());
        AudioKeyManager.clearKeys();
    }

    @Test
    public void blockCollisionFloorStepAndWall() {
        // The third argument is a direction, as in Sprite's calls (facing 2 or 3, 1 below), and -1
        // means no hit. Stage 0's floor top is at 112, so a probe at 115 is 3 deep.
        load(0);
        assertEquals(3, screen.blockCollision(100, 115, 1, 3));   // depth into the floor
        assertEquals(8, screen.blockCollision(148, 112, 1, 0));   // a one-tile step lifts a tile
        assertEquals(16, screen.blockCollision(4, 112, 1, 0));    // deeper than edgeMargin: a wall
        assertEquals(4, screen.blockCollision(4, 100, 3, 3));     // side probe: to the cell's end
        assertEquals(-1, screen.blockCollision(100, 100, 1, 0));  // open air
        assertEquals(-1, screen.blockCollision(184, 110, 1, 3));  // mode 3 passes obstacles by
    }

    @Test
    public void obstaclesReactToContact() {
        load(0);
        Actor[] obstacles = screen.obstacleList;
        Player player = screen.player;
        // 0: landing on it ends a fall.
        player.jumpState = 4;
        player.mode = 2;
        assertEquals(2, screen.blockCollision(70, 66, 1, 0));
        assertEquals(0, player.jumpState);
        assertEquals(0, player.mode);
        // 1: sinks from the second contact on.
        screen.blockCollision(120, 72, 1, 0);
        assertEquals(72, obstacles[1].y);
        assertTrue(player.onFallingPlatform);
        screen.blockCollision(120, 72, 1, 0);
        assertEquals(73, obstacles[1].y);
        // 2 and 4: the trap and the trampoline arm when stood on.
        screen.blockCollision(216, 64, 1, 0);
        assertEquals(1, obstacles[2].phase);
        // A probe at 110 is 6 deep, so obstacle 4's top is at 104.
        assertEquals(6, screen.blockCollision(184, 110, 1, 0));
        assertEquals(1, obstacles[4].phase);
        // 3: a deeper landing than a tile lifts the player out.
        int feet = player.subPixelY;
        assertEquals(10, screen.blockCollision(288, 90, 1, 0));
        // subPixelY moves 8 units per pixel: a 10 px lift is 80.
        assertEquals(feet - 80, player.subPixelY);
        // 5: carries from above, hurts from the side.
        obstacles[5].x = 340;
        screen.blockCollision(350, 72, 1, 0);
        assertEquals(1, obstacles[5].facing);
        screen.blockCollision(350, 76, 3, 0);
        assertEquals(1, player.hitCount);
        // 6: the spikes hurt from below and push down a tile.
        player.dying = false;
        player.flickerTimer = 0;
        feet = player.subPixelY;
        // Direction 0 probes upward; the push of 64 units is one 8 px tile.
        screen.blockCollision(408, 28, 0, 0);
        assertEquals(2, player.hitCount);
        assertEquals(feet + 64, player.subPixelY);
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        // Each field gets a value the scramble below changes, so loadProgress must bring it back;
        // byte 9 holds stageProgress[9] and byte 33 currentNode.
        screen.stageProgress[9] = 5;
        screen.currentNode = 9;
        screen.soundOn = false;
        screen.musicOn = true;
        // 300 exceeds 127, so one signed byte could not carry it back; the round trip shows it
        // takes more.
        GameScreen.deathCount = 300;
        screen.saveGame(false);
        assertFalse(screen.saveFailed);
        RecordStore store = RecordStore.openRecordStore("s", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(40, record.length);
        assertEquals(5, record[9]);
        assertEquals(9, record[33]);
        screen.stageProgress[9] = -1;
        screen.currentNode = 0;
        screen.soundOn = true;
        GameScreen.deathCount = 0;
        assertTrue(screen.loadProgress());
        assertEquals(5, screen.stageProgress[9]);
        assertEquals(9, screen.currentNode);
        assertFalse(screen.soundOn);
        assertEquals(300, GameScreen.deathCount);
        // Put back and saved again so later restarts do not load the test's values.
        screen.stageProgress[9] = -1;
        screen.soundOn = true;
        screen.saveGame(false);
    }

    @Test
    public void loadLevelReadsSectionsFilesAndRevisits() {
        load(0);
        // mapWidth is the 512 px level less 128; followDelay -1 here, where stage 11 gets a delay.
        assertEquals(7, screen.obstacleCount);
        assertEquals(7, screen.monsterCount);
        assertEquals(12, screen.itemCount);
        assertEquals(2, screen.balloonsLeft);
        assertEquals(16, screen.spawnX);
        assertEquals(112, screen.spawnY);
        assertEquals(512 - 128, screen.mapWidth);
        assertEquals(-1, screen.followDelay);
        load(11);                               // from "/e": the cloud after 4 s
        // 4000 >> 5 is 125.
        assertEquals(4000 >> 5, screen.followDelay);
        assertEquals(3, screen.followRate);
        assertEquals(240, screen.levelHeight);
        load(35);                               // from "/g"
        assertEquals(1, screen.monsterCount);
        assertEquals(4, screen.obstacleList[0].state);
        // A coin taken before leaving through the door stays taken on the way back.
        load(0);
        // Item 2 is recorded as taken; loadLevel(2, 0) spawns at stage 2's door (24), and back in
        // stage 0 one item fewer loads, followY keeps 90 and the spawn is the door at 448.
        screen.recordItem((byte) screen.itemList[2].itemId);
        screen.followY = 90;
        screen.currentStage = 2;
        screen.loadLevel(2, 0);
        assertEquals(24, screen.spawnX);
        screen.currentStage = 0;
        screen.loadLevel(0, 0);
        assertEquals(11, screen.itemCount);
        assertEquals(90, screen.followY);
        assertEquals(448, screen.spawnX);
    }

    @Test
    public void drawMapDrawsTheTilesAroundTheView() {
        load(0);
        // A new mutable image starts white, so a pixel still 0xffffffff was not drawn; at viewX
        // 240, floor column 8 lies left of the view while column 30 is drawn.
        Image image = Image.createImage(512, 128);
        screen.viewX = 240;
        screen.drawMap(image.getGraphics(), 240, 0, false);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 8 * 8 + 1, 14 * 8 + 1, 1, 1);
        assertEquals(0xffffffff, pixel[0]);     // floor far left of the view: not drawn
        image.getRGB(pixel, 0, 1, 30 * 8 + 1, 14 * 8 + 1, 1, 1);
        assertTrue(pixel[0] != 0xffffffff);
    }

    /**
     * Records each drawString as text@y and ignores other drawing, so tests see where lines break.
     */
    static class Lines extends Graphics {
        List<String> lines = new ArrayList<>();

        public void drawString(String text, int x, int y, int anchor) {
            lines.add(text + "@" + y);
        }
    }

    @Test
    public void drawWrappedTextBreaksAtSpacesAndInLongWords() {
        int width = GameScreen.font.charWidth('a') + 1;
        Lines g = new Lines();
        screen.drawWrappedText(g, 0, 0, "aaaa bbbb", 5 * width);
        assertEquals("[aaaa@0, bbbb@11]", g.lines.toString());
        g = new Lines();
        screen.drawWrappedText(g, 0, 0, "aaaaaaa", 3 * width);
        assertEquals("aaa@0", g.lines.get(0));
    }

    @Test
    public void computeCodeFromBestTotalAndCounter() {
        // Every stage but two is -1 and deathCount 3, so only these inputs feed the code; the
        // first 33 entries are copied back after.
        byte[] saved = screen.stageProgress.clone();
        java.util.Arrays.fill(screen.stageProgress, (byte) -1);
        screen.stageProgress[0] = 4;
        screen.stageProgress[1] = 6;
        GameScreen.deathCount = 3;
        assertEquals(10486778, screen.computeCode());
        System.arraycopy(saved, 0, screen.stageProgress, 0, 33);
    }

    @Test
    public void eventScriptAwaitsItsKeyAndFinishesTheStage() {
        screen.score = 0;
        screen.currentNode = 2;
        // Node 2 selects script 1 and node 0 script 0; ten runEvent calls from frameCounter 0
        // leave it waiting at eventArg -13.
        screen.beginEvent();
        assertEquals(1, GameScreen.scriptIndex);
        screen.currentNode = 0;
        screen.beginEvent();
        assertEquals(0, GameScreen.scriptIndex);
        GameScreen.frameCounter = 0;
        for (int i = 0; i < 10; i++) {
            screen.runEvent();
        }
        assertEquals(-13, screen.eventArg);
        AudioKeyManager.clearKeys();
        // With only group 12 held it keeps waiting and frameCounter stays 10; group 13 marks it
        // ready and clears group 12.
        AudioKeyManager.keyPressed[12] = true;
        screen.eventReady = false;
        screen.runEvent();
        assertFalse(screen.eventReady);
        assertEquals(10, GameScreen.frameCounter);
        AudioKeyManager.keyPressed[13] = true;
        screen.runEvent();
        assertTrue(screen.eventReady);
        assertFalse(AudioKeyManager.keyPressed[12]);
        AudioKeyManager.clearKeys();
        // From eventIndex 5 the next step sets eventArg 0, and a run with frameCounter one short
        // of eventTarget moves the screen to state 13.
        GameScreen.eventIndex = 5;
        screen.advanceEvent();
        assertEquals(0, screen.eventArg);
        GameScreen.frameCounter = screen.eventTarget - 1;
        screen.runEvent();
        assertEquals(13, GameScreen.screenState);
    }

    @Test
    public void spriteKindsThrowStunKnockOutAndCheer() {
        load(35);
        // The first tick only sets onScreen, since a monster acts once drawn; frame 6 is frame 0
        // mirrored for facing 2.
        Sprite monster = screen.monsterList[0];
        screen.viewX = 100;
        screen.viewY = 0;
        screen.feetY = 112;
        screen.feetX = 40;
        screen.playerDrawX = 31;
        screen.playerDrawY = 93;
        monster.tick();
        assertTrue(monster.onScreen);
        monster.drawn = true;
        monster.tick();
        assertEquals(0, monster.kind);
        assertEquals(6, monster.getFrame());
        // Ahead of it in its row within 64 px: it throws, and the projectile hurts on arrival.
        screen.feetX = 130;
        screen.playerDrawX = 121;
        monster.tick();
        assertEquals(11, monster.kind);
        assertEquals(8, monster.getFrame());
        assertEquals(168, monster.animX);
        for (int i = 0; i < 20 && monster.kind == 11; i++) {
            monster.tick();
        }
        assertEquals(1, screen.player.hitCount);
        assertEquals(0, monster.kind);
        // The stomp nearby stuns it; touching it then knocks it out of the level.
        screen.feetX = 40;
        // The quake is 16 px from the centre, within 32, so it stuns with phase 1; after two ticks
        // timer 2 gives phase ((2 >> 1) & 1) + 1 = 2 and frame 3 + 6 = 9.
        screen.quakeActive = true;
        screen.quakeX = 200;
        screen.quakeY = 112;
        monster.tick();
        screen.quakeActive = false;
        assertEquals(8, monster.kind);
        assertEquals(1, monster.phase);
        monster.tick();
        monster.tick();
        assertEquals(2, monster.phase);
        assertEquals(9, monster.getFrame());
        // Touching while stunned knocks it out (frames 14-15); it then sinks 2 px a tick until
        // below levelHeight and goes inactive.
        screen.playerDrawX = 176;
        screen.playerDrawY = 96;
        monster.tick();
        assertEquals(7, monster.kind);
        assertTrue(monster.getFrame() >= 14);
        for (int i = 0; i < 20; i++) {
            monster.tick();
        }
        assertFalse(monster.active);
        // Touched while walking or standing: it hurts and cheers, then stands again.
        monster.setPosition(176, 96);
        monster.drawn = true;
        screen.player.dying = false;
        screen.player.flickerTimer = 0;
        monster.tick();
        assertEquals(6, monster.kind);
        assertEquals(2, screen.player.hitCount);
        assertTrue(monster.getFrame() >= 12 && monster.getFrame() <= 13);
        screen.playerDrawX = 31;
        for (int i = 0; i < 32; i++) {
            monster.tick();
        }
        assertEquals(0, monster.kind);
        // An attack within 20 px in front knocks it out.
        screen.player.mode = 8;
        screen.player.facing = 2;
        screen.feetX = 200;
        monster.tick();
        assertEquals(7, monster.kind);
    }
}
