import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The same object is the thread body that startThread launches, the receiver of key events and the
 * painter, so its fields are read and written by the game thread and by the platform's paint and
 * key callbacks.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    static {
        // Runs once when the class is loaded, before any instance exists; resetScreen repeats the
        // reset for each stage.
        AudioKeyManager.reset();
    }

    // ==================== STATIC FIELDS ====================
    public static int beamWidth = 110;
    public static int beamHeight = 178;
    public static int spotWidth = 32;
    public static int spotHeight = 12;
    /**
     * Number of drawGame passes the two corner icons stay visible after a stage starts or the map
     * opens; cornerIconTimer is loaded from it.
     */
    public static int cornerIconFrames = 50;
    /**
     * Set in map state 15 when the chosen node's nodeStages entry is negative and cleared by
     * enterMap; while true, run counts frames through runEvent, keyPressed filters play keys and
     * drawGame shows scripted key hints.
     */
    public static boolean scriptedStage = false;

    // ==================== CORE REFERENCES ====================
    private BalloonHeadedBoy midlet;

    // ==================== GAME LOOP STATE ====================
    public long lastFrameTime;
    /**
     * hudState 0 hides the panel, 1 slides it in, 2 holds it and 3 slides it out; updateHud starts
     * or prolongs the slide and drawHud advances it each drawn frame.
     */
    public int hudState;
    public int hudFrame;
    public int hudTimer;
    /**
     * chimeStep picks sound 12 + chimeStep in bumpScore and cycles 0 to 5; when chimeTimer runs
     * out in play it becomes -1, so the next chime starts again at sound 12.
     */
    public int chimeStep;
    public int chimeTimer;

    // ==================== RESOURCES ====================
    public Image background;
    public Image hudImage;
    public Image buttonOn;
    public Image buttonOnSelected;
    public Image buttonOff;
    public Image soundOffIcon;
    public Image soundOnIcon;
    public Image menuIcon;
    public Image leftCornerIcon;
    public Image rightCornerIcon;
    public Image arrowImage;
    public Image soundOnHover;
    public Image musicOnHover;
    public Image heartIcon;
    public Image keyIcon;
    public Image starIcon;
    public Image coinIcon;
    /**
     * hitIcons is indexed by player.hitCount and hitCount + 1, so it needs one more image than the
     * highest hit count; readImages(5) fills it.
     */
    public Image[] hitIcons;
    public Image[] nodeImages;
    public Image[] bubbleTails;
    /**
     * Entries 0 to 9 are the digit images used by drawNumber, and entry 10 is the extra icon that
     * drawBubble draws beside the numbers.
     */
    public Image[] numberImages;
    /**
     * Two frames of the map cursor; drawWorld alternates them with blinkFlag.
     */
    public Image[] boyImages;

    // ==================== DATA STREAM ====================
    public DataInputStream dataStream;

    // ==================== GRAPHICS BUFFER ====================
    public Graphics hudGraphics;

    // set to true to stop the game loop
    private boolean stopRequested = true;
    /**
     * Read in initGame; nextRandomByte walks it as a ring and resetScreen restarts it for scripted
     * stages.
     */
    public static byte[] randomTable;
    /**
     * Target score per node: drawWorld compares it with stageProgress to pick the node frame,
     * drawBubble prints it under the best, and sumMaxScores adds all 33 entries.
     */
    public static byte[] nodeTargets;
    /**
     * Static and shared with other classes. Values used here: -1 loading, 0 intro scroll, 4 play,
     * 6 a timed play variant, 7 slide, 9 title, 13 and 14 transition out and in, 15 map, 16
     * spotlight, 17 results, 18 sound prompt, 19 credits.
     */
    public static int screenState;
    public static int screenSubState;

    // ==================== GAME STATE ====================
    public int currentStage;
    /**
     * When positive, handleInput only counts it down and returns, so each toggle of pause or a
     * title option ignores that many following calls.
     */
    public int inputCooldown;
    /**
     * Pass counter shared by states 0, 6, 13 and 14; each state resets it before reuse.
     */
    public int stepTick;
    /**
     * Map node 0 to 32; nodes 0 to 31 lead to stages and node 32 leads to the results screen. It
     * is saved as a single byte.
     */
    public int currentNode;
    /**
     * Play camera top-left in level pixels; centerCamera and pushPan keep it within 0..mapWidth
     * and 0..mapHeight, which after loadLevel hold the scrollable range rather than the level
     * size.
     */
    public int viewX;
    public int viewY;
    /**
     * During loadLevel this is the rightmost tile edge and the row extent; at the end screenW and
     * screenH are subtracted so they become the largest camera position.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Full level size kept before that subtraction; followY starts from levelHeight.
     */
    public int levelWidth;
    public int levelHeight;
    /**
     * Camera position that stepPan eases toward, already clamped by pushPan.
     */
    public int panTargetX;
    public int panTargetY;
    /**
     * stepPan waits until this reaches 20 before moving, and resets it when the pan ends.
     */
    public int panWaitTicks;
    /**
     * Map cursor position in map pixels, read from mapPositions for currentNode.
     */
    public int targetX;
    public int targetY;
    /**
     * Map camera derived from targetX and targetY by clampPan, limited to cameraMaxX and
     * cameraMaxY.
     */
    public int cameraX;
    public int cameraY;
    public int cameraMaxX;
    public int cameraMaxY;
    /**
     * Number of the loaded /b*.png background; loadStage reloads only when the index changes, and
     * enterMap and enterCredits set -1 so the next stage always reloads it.
     */
    public int backgroundId;

    /**
     * Shared pass counter: drawWorld blinks the cursor with it, updateSlide uses it as a start
     * delay, states 7 and 16 read it before accepting a key, and state 19 paces credit redraws;
     * resetScreen sets -1.
     */
    public int tickCount;

    /**
     * Parallax scale: drawGame offsets the background by view * scale / (mapWidth + screenW). Both
     * are mapPixelW - screenW and mapPixelH - screenH, which are 0 with the constants as set, so
     * the background is drawn at 0,0.
     */
    public int bgScaleX;
    public int bgScaleY;
    /**
     * -1 means nothing to act on, 1000 means the goal, and any other value is a stage index that
     * key 14 enters through hoverEntrance; run clears it before each player update.
     */
    public int hoveredItem;
    public int hoverEntrance;
    /**
     * Vertical offset and per-step speed of the screen sliding during states 13 and 14.
     */
    public int transitionOffset;
    public int transitionSpeed;
    /**
     * Blink clock for drawKeyHint, advanced by tickBlink.
     */
    public int flashTick;
    public int flashPhase;
    /**
     * Key number whose hint is shown; the hint displays hintKey - 1.
     */
    public int hintKey;
    /**
     * Counter for the 41-pass hit icon cycle in drawGame.
     */
    public int idleTick;

    // ==================== COUNTERS ====================
    public int selectedOption;
    /**
     * Index of the last value nextRandomByte returned.
     */
    public static int randomIndex;
    /**
     * Counted by countDeath, saved as an int and mixed into computeCode.
     */
    public static int deathCount;
    /**
     * Passes left to show the corner icons; the menus set it to 0.
     */
    public static int cornerIconTimer;
    /**
     * Counts play frames that run or runEvent let through; runEvent compares it with eventTarget,
     * updateFollow with followDelay, and loadLevel saves and restores it per level slot.
     */
    public static int frameCounter;
    /**
     * eventIndex is the current pair in eventScripts[scriptIndex].
     */
    public static int eventIndex;
    public static int scriptIndex;
    public int shakeOffset;
    /**
     * slideOffset, scrollX and scrollY drive the slide in state 7; startSlide zeroes them.
     */
    public int slideOffset;
    public int scrollX;
    public int scrollY;
    /**
     * Raised every ninth drawWorld call and reset by moveSelection; the node bubble appears once
     * it exceeds 4.
     */
    public int animationTick;

    // ==================== FLAGS ====================
    public boolean cameraMoving;
    public boolean blinkFlag;
    /**
     * True whenever the last saveGame did not write a record; initGame sends the game to state 19
     * in that case.
     */
    public boolean saveFailed;
    public boolean soundOn;
    public boolean musicOn;
    public boolean stageLoaded;
    /**
     * Hand-off between paint and run in play: drawGame sets it after a frame, and run consumes it
     * with one update, so updates never run twice without a frame between them.
     */
    public boolean drawn;
    /**
     * Pauses play updates and makes paint show only the pause menu; showNotify sets it when play
     * resumes from the background.
     */
    public boolean paused;

    // ==================== PLAYER ====================
    public int score;
    /**
     * Index of the next credit string; drawCredits advances it on each call and wraps to 0.
     */
    public int creditIndex;
    public Player player;
    public int feetX, feetY, playerDrawX, playerDrawY, playerGridX, playerGridY;
    public boolean pushBlocked;

    // ==================== STRING ARRAYS ====================
    public static String[] credits;

    // ==================== CONSTANTS: TITLE OPTION POSITIONS ====================
    public static final int soundOptionX = 54;
    public static final int soundOptionY = 84;
    public static final int musicOptionX = 54;
    public static final int musicOptionY = 84;
    /**
     * Speed given to state 14 at its start, so the incoming picture first moves quickly upward
     * before the transition acceleration slows it.
     */
    public static final int slideInSpeed = 33;
    public static final int spawnYOffset = 16;

    // ==================== CONSTANTS: SCREEN DIMENSIONS ====================
    public static final int screenW = 128;
    public static final int screenH = 128;
    public static final int mapPixelW = 128;
    public static final int mapPixelH = 128;
    public static final int introTargetY = 128;
    /**
     * State 13 starts moving the picture up by 10 and transitionAccel adds 2 per step, so it rises
     * and then falls off the bottom.
     */
    public static final int transitionStartSpeed = -10;

    // ==================== CONSTANTS: HUD ICON POSITIONS ====================
    public static final int hudIconMarginX = 7;
    public static final int hudIconY = 6;
    public static final int codeX = 48;
    public static final int codeY = 97;
    public static final int bestX = 59;
    public static final int bestY = 17;
    public static final int totalX = 59;
    public static final int totalY = 30;
    public static final int barSlotW = 8;
    public static final int barH = 8;
    public static final int bubbleIconX = 3;
    public static final int boyOffsetX = 3;
    public static final int bubblePad = 4;
    public static final int bubbleGap = 2;
    public static final int bubbleIconY = 1;
    public static final int digitSpacing = 7;
    public static final int spareC0 = 8;
    public static final int bubbleCoinX = 14;
    public static final int bubbleTextX = 21;
    public static final int bubbleCoinY = 8;
    public static final int bubbleTextY = 3;
    public static final int bubbleTextY2 = 14;
    public static final int panelW = 64;
    public static final int panelH = 20;
    public static final int hudW = 10;
    public static final int hudH = 24;
    public static final int barX = 5;
    public static final int barY = 3;
    public static final int barW = 2;
    public static final int barMaxH = 18;
    public static final int boyLiftY = 12;
    public static final int boyDropY = 2;
    public static final int bubbleKeyX = 12;
    public static final int bubbleKeyY = 6;
    /**
     * Passes the slide waits before moving, and the minimum tickCount before states 7 and 16
     * accept a key.
     */
    public static final int panDelay = 40;
    public static final int hintDigitX = 3;
    public static final int hintDigitY = 2;
    public static final int menuKeyX = 46;
    public static final int menuIconX = 74;
    public static final int menuRow1Y = 58;
    public static final int menuRow2Y = 75;
    public static final int menuKeyY1 = 49;
    public static final int menuKeyY2 = 69;
    public static final int menuW = 40;
    public static final int menuH = 40;
    public static final int titleHintRise = 17;
    public static final int transitionAccel = 2;
    public static final int hintBoxSize = 12;
    public static final int panStep = 1;
    public static final int panShift = 4;
    public static final int cooldownFrames = 6;
    public static final int panelDigitOffsetX = 7;
    public static final int panelArrowInset = 1;
    public static final int panelIconInset = 2;
    public static final int iconOffX = 0;
    public static final int iconOffY = 0;
    public static final int lineLen = 11;
    public static final int optionWidth = 14;
    /**
     * run targets 30 ms per pass and only sleeps when more than sleepThreshold milliseconds
     * remain.
     */
    public static final int frameMillis = 30;
    public static final int sleepThreshold = 10;
    public static final int introScrollDelay = 0;
    public static final int cornerIconW = 6;
    public static final int cornerIconH = 6;
    public static final int lineHeight = 11;

    // ==================== CONSTANTS: TILES AND PHYSICS ====================
    public static final int tileShift = 3;
    /**
     * 8 pixels per grid cell; all tile, obstacle, monster and item positions in level data are
     * cell numbers shifted by tileShift.
     */
    public static final int tileSize = 1 << tileShift;
    public static final int platformMaxSpeed = 5;
    public static final int followOffsetY = 5;
    public static final int followStepY = 1;
    public static final int platformAccel = 1;
    public static final int edgeMargin = 8;
    public static final int halfSize = 8;
    public static final int moveSpeed = 1;
    public static final int sensorOffset = 1;
    public static final int checkOffsetY = 4;
    public static final int bounceHeight = 2;
    public static final int hitRangeX = 12;
    public static final int hitRangeY = 12;

    /**
     * While false, the music row is left out of the pause menu and title, and vibrateMusic does
     * nothing.
     */
    public static boolean musicEnabled = false;
    /**
     * While true, panels and hints are drawn with filled rectangles and lines, and initGame and
     * loadGameData skip reading buttonOn, buttonOff, cloudTile and the panel frame image, so the
     * resource layout must be built for the same setting.
     */
    public static boolean vectorUi = true;
    public static boolean easyMode = false;
    public static boolean gameOver = false;
    /**
     * Used only by drawWrappedText to measure characters.
     */
    public static Font font = Font.getDefaultFont();

    // ==================== MENU SYSTEM ====================
    public int loadingDots;
    /**
     * Set while a background image is being replaced so paint skips the image in the meantime.
     */
    public boolean backgroundHidden;
    /**
     * Current script pair: eventTarget is the frameCounter value that ends it, and a negative
     * eventArg is the negated key number the script waits for.
     */
    public int eventTarget;
    public int eventArg;
    public boolean eventReady;
    public Thread gameThread;

    /**
     * Left edge that centres a 12-pixel hint box: 64 - 6 = 58.
     */
    public static final int hintIconX = (screenW >> 1) - (hintBoxSize >> 1);

    // ==================== ARRAYS ====================
    public int[][] eventScripts;
    /**
     * Two unsigned bytes per node, x then y in map pixels, so node n uses entries 2n and 2n+1.
     */
    public byte[] mapPositions;
    /**
     * Stage number per node; a negative entry marks a scripted stage whose number is its absolute
     * value.
     */
    public byte[] nodeStages;
    /**
     * Panel x offsets: entries 0 to 4 slide in, entries 5 to the end slide out.
     */
    public byte[] hudXOffsets;
    /**
     * Best score per node, -1 for a node not reached yet; 33 entries, saved and loaded in that
     * order.
     */
    public byte[] stageProgress;
    private static long[] lookupTable = new long[256];
    private static boolean checksumReady = false;
    private static int checksumSeed = 65521;

    // ==================== LEVEL DATA ====================
    public int spawnX;
    public int spawnY;

    /**
     * Used prefix lengths of obstacleList, itemList and monsterList; level data must not exceed
     * the 12, 32 and 8 pool entries.
     */
    public int obstacleCount;
    public int itemCount;
    public int monsterCount;
    public int spareFI;
    /**
     * Level y of the rising surface; it starts at levelHeight and updateFollow moves it up while
     * followingMode is on.
     */
    public int followY;
    /**
     * followTick paces the rise; followFrame and followPause animate the surface in drawFollower.
     */
    public int followTick;
    public int followFrame;
    public int followPause;
    /**
     * Uncollected type 1 items in the current level; countBalloon opens the goal when it reaches
     * 0.
     */
    public int balloonsLeft;
    /**
     * frameCounter value after which the surface starts rising, -1 for never; loadLevel derives it
     * from the start trigger.
     */
    public int followDelay;
    /**
     * Extra updateFollow calls between one-pixel rises: a rate of 2 raises the surface every third
     * call.
     */
    public int followRate;
    public int spareFQ;
    public int spareFR;
    public int quakeX;
    public int quakeY;

    public int spareFU;
    public int spareFV;
    public int spareFW;
    public int spareFX;

    /**
     * Position of the type 0 item, one pixel right of its cell; countBalloon pans there when the
     * last balloon is taken.
     */
    public int goalX;
    public int goalY;
    public int goalIndex;
    public boolean followingMode;
    public boolean quakeActive;
    /**
     * Set by countBalloon and cleared by resetLevelSlots; loadLevel stores it per slot so a
     * revisited area shows the goal item already on frame 1.
     */
    public boolean goalOpen;
    /**
     * Recomputed by each drawMap pass: true when a type 5 obstacle is on screen.
     */
    public boolean movingPlatformShown;
    public long stageStartTime;

    // Sprite/Image arrays
    public Image cloudImage;
    public Image cloudTile;
    public Image dropImage;
    public Image hitImage;
    public Image pointsMark;
    public Image[] tileImages;
    /**
     * Indexed [type][frame], with frame counts taken from obstacleFrameCounts; itemImages works
     * the same with itemFrameCounts.
     */
    public Image[][] obstacleImages;
    public Image[][] itemImages;
    public Image[] monsterImages;
    public Image[] hotspotImages;
    public Image[] projectileImages;
    public Image[] flagImages;
    /**
     * Four rows of (tile x, tile y, animation step); step -1 marks a free row.
     */
    public byte[][] hotspotData;

    // Entity arrays
    public Enemy[] itemList;
    public Actor[] obstacleList;
    public Sprite[] monsterList;
    /**
     * Indexed [column][row], 65 by 94 cells: -1 is empty, otherwise the tile number covering the
     * cell, with bit 128 also set on each tile's top-left cell so drawMap draws every tile once.
     */
    public byte[][] collisionGrid;

    // Level slots
    public int slotCount;
    public int slotIndex;
    public byte[] slotLevels;
    public ByteStack[] levelSlots;
    public long playTime;

    /**
     * Extra pixels around the view that overlaps still counts as visible; both are 0.
     */
    public static int marginX = 0 << tileShift;
    public static int marginY = 0 << tileShift;

    /**
     * Two bytes per tile, width then height in pixels; loadLevel divides them by 8 to mark cells,
     * and drawMap skips that many columns after drawing a tile.
     */
    public static byte[] tileWidths;
    /**
     * Two bytes per obstacle type, width then height, used for hit tests and visibility.
     */
    public static byte[] obstacleSizes;
    public static byte[] obstacleFrameCounts;
    public static byte[] itemSizes;
    public static byte[] itemFrameCounts;
    /**
     * Two bytes per surface frame, x then a y offset, used by drawFollower.
     */
    public static byte[] followOffsetYTable;
    /**
     * Two bytes per monster frame, the x and y draw offsets.
     */
    public static byte[] spriteOffsets;

    /**
     * When the loading image decodes, the screen stays in state -1 and run performs initGame on
     * its first pass; if the image fails, initGame runs here instead, before any thread exists.
     */
    public GameScreen(BalloonHeadedBoy midlet) {
        this.midlet = midlet;
        try {
            this.background = Image.createImage("/l.png");
            screenState = -1;
            this.repaint();
        } catch (Exception e) {
            this.initGame();
        }
    }

    /**
     * Redraws the energy bar in the panel image: the whole bar is filled first, then the missing
     * part is blacked out from the top, scaled from 0..32 to 0..18 pixels. Energy 16 gives 16 * 18
     * >> 5 = 9 dark pixels.
     */
    public void updateHud() {
        this.hudGraphics.setColor(13434726);
        this.hudGraphics.fillRect(barX, barY, barW, barMaxH);
        this.hudGraphics.setColor(0);
        int emptyHeight = barMaxH - (player.energy * barMaxH >> 5);
        this.hudGraphics.fillRect(barX, barY, barW, emptyHeight);
        // A hidden or sliding-out panel restarts its slide-in, capped at frame 4 so a panel that
        // was sliding out reappears from the last slide-in position; a held panel gets its full
        // 32-frame hold again; a panel already sliding in continues.
        if (this.hudState != 0 && this.hudState != 3) {
            if (this.hudState == 2) {
                hudTimer = 32;
            }
        } else {
            this.hudState = 1;
            if (hudFrame > 4) {
                hudFrame = 4;
            }
        }
    }

    /**
     * Panel slide: state 1 steps through hudXOffsets[0..4], state 2 holds at x -2 for 32 calls,
     * and state 3 plays the offsets from index 5 to the end, then returns to 0. hudXOffsets
     * needs at least 6 entries.
     */
    public void drawHud(Graphics g) {
        switch (this.hudState) {
            case 1:
                // Offsets are negated so a larger entry moves the panel further off the left edge;
                // anchor 20 is TOP|LEFT.
                g.drawImage(this.hudImage, -hudXOffsets[hudFrame], 8, 20);

                ++hudFrame;
                if (hudFrame > 4) {
                    hudFrame = 0;
                    this.hudState = 2;
                    hudTimer = 32;
                }
                break;
            case 2:
                g.drawImage(this.hudImage, -2, 8, 20);
                if (hudTimer > 0) {
                    --hudTimer;
                } else {
                    this.hudState = 3;
                }
                break;
            case 3:
                g.drawImage(this.hudImage, -hudXOffsets[hudFrame + 5], 8, 20);

                ++hudFrame;
                if (hudFrame == hudXOffsets.length - 5) {
                    hudFrame = 0;
                    this.hudState = 0;
                }
        }

    }

    /**
     * Any failure from the vibration call is swallowed, so a device without it only loses the
     * effect.
     */
    public void vibrateMusic() {
        try {
            if (musicEnabled && musicOn) {
                AudioKeyManager.vibrate(0, 7);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Plays nothing when sound is off; errors from the audio layer are ignored.
     */
    public void playSound(int sound, int loop) {
        try {
            if (soundOn) {
                AudioKeyManager.playSound(sound, loop);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Only direction 2 maps to 3; every other value, including 3, maps to 2.
     */
    public static int oppositeOf(int direction) {
        switch (direction) {
            case 2:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * repaint followed by serviceRepaints paints the loading bar right away, so progress appears
     * while initGame keeps the calling thread busy.
     */
    public void tickLoading() {
        ++this.loadingDots;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Each step reads the next block of "/r"; any exception stops loading, leaves screenState at
     * -1 with loadingDots above 0, and so is not retried by run.
     */
    private void initGame() {
        try {
            this.tickLoading();
            this.resetScreen();
            // From here every read consumes the stream in sequence; skipping or adding one read
            // shifts every block after it.
            this.dataStream = new DataInputStream(this.getClass().getResourceAsStream("/r"));
            this.boyImages = this.readImages(2);
            this.nodeImages = this.readImages(3);
            // A mutable 10 by 24 image so updateHud can redraw the energy bar into it.
            this.hudImage = Image.createImage(hudW, hudH);
            this.hudGraphics = this.hudImage.getGraphics();
            // With vectorUi the panel frame is drawn here; otherwise an extra image is read from
            // the stream in its place.
            if (vectorUi) {
                this.hudGraphics.setColor(0);
                this.hudGraphics.fillRect(0, 0, hudW, hudH);
                this.hudGraphics.setColor(16751052);
                this.hudGraphics.fillRect(0, 1, hudW - 1, hudH - 2);
            } else {
                this.hudGraphics.drawImage(this.readImage(), 0, 0, 20);
            }
            this.hudGraphics.setColor(0);
            // Black frame one pixel around the bar area that updateHud fills.
            this.hudGraphics.fillRect(barX - 1, barY - 1, barW + 2, barMaxH + 2);
            if (!vectorUi) this.buttonOn = this.readImage();
            if (!vectorUi) this.buttonOff = this.readImage();
            this.tickLoading();
            this.menuIcon = this.readImage();
            this.leftCornerIcon = this.readImage();
            this.rightCornerIcon = this.readImage();
            this.arrowImage = this.readImage();
            this.tickLoading();
            this.soundOnHover = this.readImage();
            this.musicOnHover = this.readImage();
            this.numberImages = this.readImages(11);
            this.bubbleTails = this.readImages(3);
            this.tickLoading();
            // Reads the level tables and entity images and creates the pools; monsterList must
            // exist before the loop below fills it.
            this.loadSpriteSheets();
            this.tickLoading();

            byte[] bytes;
            // Each of the five blocks is decoded twice from the same bytes: as stored into 0-4,
            // and through createMirroredImage into 5-9 as mirrored copies.
            Image[] spriteImages = new Image[10];
            for (int i = 0; i < 5; ++i) {
                bytes = this.readBytes();
                spriteImages[i] = Image.createImage(bytes, 0, bytes.length);
                spriteImages[i + 5] = createMirroredImage(bytes);
            }

            // Same layout as the sprite images: 5 decoded images in 0-4, their mirrored copies in
            // 5-9, and the remaining entries up to Player.imageCount read as stored, so imageCount
            // must be at least 10.
            Image[] bodyImages = new Image[Player.imageCount];
            for (int i = 0; i < 5; ++i) {
                bytes = this.readBytes();
                bodyImages[i] = Image.createImage(bytes, 0, bytes.length);
                bodyImages[i + 5] = createMirroredImage(bytes);
            }
            for (int i = 10; i < Player.imageCount; ++i) {
                bodyImages[i] = this.readImage();
            }
            this.tickLoading();

            Image[] effectImages = this.readImages(6);
            this.player = new Player(this, spriteImages, bodyImages, effectImages);

            this.hitIcons = this.readImages(5);
            // Fills all 8 monsterList entries, counting down from 7.
            for (int i = 8; --i >= 0; ) {
                this.monsterList[i] = new Sprite(this, this.player);
            }

            // These tables follow the images in the stream and are read in this fixed order.
            nodeStages = this.readBytes();
            this.mapPositions = this.readBytes();
            this.player.stateHeights = this.readBytes();
            this.hudXOffsets = this.readBytes();
            randomTable = this.readBytes();
            this.player.bodyOffsets = this.readBytes();
            nodeTargets = this.readBytes();
            this.tickLoading();

            // The two event scripts, each stored as a byte length followed by ints.
            this.eventScripts = new int[2][];
            for (int i = 0; i < 2; ++i) {
                this.eventScripts[i] = this.readInts();
            }

            AudioKeyManager.loadSounds(this.readStrings());
            credits = this.readStrings();
            this.tickLoading();

            // Closing the stream ends resource reading; level data is read later from separate
            // files.
            this.dataStream.close();
            System.gc();
            // Must exist before loadProgress, which writes into it.
            this.stageProgress = new byte[33];

            // With no readable record, defaults are set and a new record is created.
            if (!this.loadProgress()) {
                this.resetProgress();
            }

            this.tickLoading();
            this.enterTitle();

            // State 0 runs the intro into the title; a failed save shows state 19 instead.
            screenState = 0;
            if (saveFailed) {
                screenState = 19;
            }

            this.requestRepaint();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A scripted stage restarts nextRandomByte from the table's start, so scripted stages see the
     * same sequence.
     */
    private void resetScreen() {
        if (scriptedStage) {
            randomIndex = 0;
        }

        this.hudState = 0;
        // -1 so the next increment starts counters that use tickCount at 0.
        this.tickCount = -1;
        this.stageLoaded = false;
        this.paused = false;
        this.hoveredItem = -1;
        // Dropping held keys keeps a press from the previous screen from acting in the new one.
        AudioKeyManager.clearKeys();
        AudioKeyManager.reset();
    }


    /**
     * Enters another area of the current stage through a hovered exit: the score survives unless
     * entrance is -1, the player is placed and updated once, and play restarts in sub-state 0.
     */
    public void enterStage(int stage, int entrance) {
        this.currentStage = stage;
        this.loadStage(entrance);
        this.player.updatePhysics(false);
        this.centerCamera();
        screenState = 4;
        screenSubState = 0;
    }

    // ========================================================================
    // GAME LOOP
    // ========================================================================

    public void bumpScore() {
        ++this.score;
        ++this.chimeStep;
        if (this.chimeStep > 5) {
            this.chimeStep = 0;
        }

        this.playSound(12 + this.chimeStep, 1);
        this.chimeTimer = 60;
    }

    public void run() {
        // The loop runs while stopRequested is false; stopThread sets it and the loop ends after
        // its current pass. A loop whose thread startThread has replaced ends too.
        stopRequested = false;

        while (!stopRequested && this.gameThread == Thread.currentThread()) {
            try {
                // Time since the previous pass; it adds to playTime only while not paused.
                long elapsed = System.currentTimeMillis() - this.lastFrameTime;
                if (!this.paused) {
                    this.playTime += elapsed;
                }

                // Sleeps for the rest of a 30 ms pass only when more than 10 ms remain: 12 ms
                // elapsed sleeps 18 ms, 25 ms elapsed does not sleep.
                long wait = frameMillis - elapsed;
                if (wait > sleepThreshold) {
                    Thread.sleep(wait);
                }

                this.lastFrameTime = System.currentTimeMillis();
            } catch (Exception ignored) {
            }

            // Gameplay time advances only once the last frame is on screen and the camera is
            // still. In a scripted stage runEvent decides whether the frame counts; otherwise
            // every such pass counts.
            if (screenState == 4 && !this.paused && drawn && !cameraMoving) {
                if (scriptedStage) {
                    this.eventReady = false;
                    this.runEvent();
                } else {
                    this.eventReady = true;
                    ++frameCounter;
                }
            }

            // In play, input waits for the frame of the last update to be drawn; every other state
            // handles input on each pass.
            if (screenState != 4 || drawn) {
                this.handleInput();
            }

            try {
                switch (screenState) {
                    // loadingDots is 0 only before the first load, so initGame runs once here.
                    case -1:
                        if (this.loadingDots == 0) {
                            this.initGame();
                        }
                        continue;
                    // Intro and title only repaint; their movement happens in paint and drawTitle.
                    case 0:
                    case 9:
                        this.requestRepaint();
                        continue;
                    case 4:
                    case 6:
                        break;
                    // The slide advances once per pass with a 100 ms pause, and drawn is cleared
                    // so the repaint below happens.
                    case 7:
                        this.updateSlide();
                        Thread.sleep(100L);
                        drawn = false;
                        break;
                    // Every second pass the offset moves by the speed and the speed grows by 2.
                    // From speed -10 the offset goes -10, -18, -24, -28, -30, -30, -28 and then
                    // down the screen until it passes 256.
                    case 13:
                        ++this.stepTick;
                        if (this.stepTick > 1) {
                            this.stepTick = 0;
                            this.transitionOffset += this.transitionSpeed;
                            this.transitionSpeed += transitionAccel;
                            if (this.transitionOffset > screenH << 1) {
                                // Sub-state 0 ends on the map; sub-state 1 loads the chosen stage
                                // fresh (entrance -1, score reset) and centres the camera before
                                // the slide in.
                                if (screenSubState == 0) {
                                    this.enterMap();
                                    screenState = 14;
                                } else {
                                    this.loadStage(-1);
                                    this.player.updatePhysics(false);
                                    this.centerCamera();
                                    screenState = 14;
                                    this.requestRepaint();
                                }

                                // The incoming picture starts 33 pixels per step upward and slows
                                // by 2 per step.
                                this.transitionSpeed = -slideInSpeed;
                                this.playSound(20, 1);
                                continue;
                            }
                            this.requestRepaint();
                        }
                        continue;
                    // The offset falls below 0, then rises back as the speed turns positive; the
                    // state ends at the first step that leaves the offset at 0 or more while
                    // moving down.
                    case 14:
                        ++this.stepTick;
                        if (this.stepTick > 1) {
                            this.stepTick = 0;
                            this.transitionOffset += this.transitionSpeed;
                            this.transitionSpeed += transitionAccel;
                            if (this.transitionOffset > -1 && this.transitionSpeed > 0) {
                                if (screenSubState == 0) {
                                    screenState = 15;
                                } else {
                                    // Play begins: corner icons shown and stage and play time
                                    // started from the same timestamp.
                                    screenState = 4;
                                    cornerIconTimer = cornerIconFrames;
                                    this.stageStartTime = System.currentTimeMillis();
                                    this.playTime = this.stageStartTime;
                                }

                                screenSubState = 0;
                                continue;
                            }
                            this.requestRepaint();
                        }
                        continue;
                    case 15:
                        this.requestRepaint();
                        continue;
                    // Only the player animates on the spotlight screen; handleInput leaves it for
                    // the map.
                    case 16:
                        this.player.updateAnimation();
                        this.requestRepaint();
                        continue;
                    // Redraws every 46 passes, and each redraw shows the next credit line.
                    case 19:
                        ++tickCount;
                        if (tickCount > 45) {
                            tickCount = 0;
                            this.requestRepaint();
                        }
                        continue;
                    default:
                        continue;
                }

                if (screenState == 4) {
                    // While panning, one pan step is taken for each drawn frame.
                    if (cameraMoving) {
                        if (drawn) {
                            this.stepPan();
                            drawn = false;
                        }
                    } else {
                        switch (screenSubState) {
                            case 0:
                                // When the chime window runs out the chain restarts at sound 12.
                                if (this.chimeTimer > 0) {
                                    --this.chimeTimer;
                                    if (this.chimeTimer == 0) {
                                        this.chimeStep = -1;
                                    }
                                }

                                if (drawn && !paused) {
                                    // A counted frame updates camera, player and surface;
                                    // hoveredItem and quakeActive are cleared first so they hold
                                    // only what this update sets.
                                    if (eventReady) {
                                        this.centerCamera();
                                        this.hoveredItem = -1;
                                        this.quakeActive = false;
                                        this.player.updatePhysics(false);
                                        drawn = false;
                                        this.updateFollow();
                                    } else {
                                        drawn = false;
                                    }
                                }
                                break;
                            case 1:
                                // Sub-state 1 comes from countBalloon once the pan to the goal
                                // ends. The item at goalIndex moves to frame 1 and the camera
                                // pans back to the player.
                                this.itemList[goalIndex].frame = 1;
                                this.playSound(6, 1);
                                this.pushPan(this.player.spriteX + (Player.halfWidth << 1), this.player.getDrawY() + (Player.halfHeight << 1));
                                screenSubState = 2;
                                break;
                            case 2:
                                screenSubState = 0;
                                // Reached after the pan back; if balloons remain, banner
                                // frame 2 shows.
                                if (this.balloonsLeft > 0) {
                                    this.player.setBannerFrame(2);
                                }
                                break;
                            case 3:
                                this.pushPan(this.player.spriteX + (Player.halfWidth << 1), this.player.getDrawY() + (Player.halfHeight << 1));
                                screenSubState = 2;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (screenState == 6) {
                    ++this.stepTick;
                    if (this.stepTick > 150) {
                        this.stepTick = 0;
                        this.resetScreen();
                    }
                }

                // In play after an update drawn is false, so the repaint below runs; a drawn frame
                // with nothing to update is not repainted again.
                if (drawn && !paused) {
                    continue;
                }

                this.requestRepaint();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the calling thread never overlaps
     * with the paint it asked for.
     */
    private void requestRepaint() {
        Thread.yield();
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Draws the map screen at a vertical offset so the transitions can slide it; the map camera
     * cameraX, cameraY comes from clampPan.
     */
    public void drawWorld(Graphics g, int offsetY) {
        g.translate(0, offsetY);

        try {
            if (!backgroundHidden) {
                g.drawImage(background, -cameraX, -cameraY, 20);
            }
        } catch (NullPointerException ignored) {
        }
        // Every ninth call toggles the cursor frame and advances animationTick.
        ++tickCount;
        if (tickCount > 8) {
            tickCount = 0;
            blinkFlag = !blinkFlag;
            ++animationTick;
        }

        int node = 33;

        // Visits nodes 32 down to 0.
        while (--node >= 0) {
            byte frame = 0;
            // Frame 2 once the best equals the node's nodeTargets entry, frame 1 once the node has
            // been reached (above -1), frame 0 otherwise.
            if (stageProgress[node] == nodeTargets[node]) {
                frame = 2;
            } else if (stageProgress[node] > -1) {
                frame = 1;
            }

            // Coordinates are unsigned bytes, so a node can sit anywhere from 0 to 255.
            int nodeX = mapPositions[node << 1] & 255;
            int nodeY = mapPositions[(node << 1) + 1] & 255;
            g.drawImage(this.nodeImages[frame], nodeX - cameraX, nodeY - cameraY, 20);
        }

        // The cursor is raised by 12 pixels on one frame and 14 on the other, which makes it bob.
        g.drawImage(this.boyImages[blinkFlag ? 0 : 1], targetX - cameraX - boyOffsetX, targetY - cameraY - (blinkFlag ? boyLiftY : boyLiftY + boyDropY), 20);
        // The score bubble appears about 45 calls after the last move (animationTick above 4) and
        // never for node 32; an unplayed node shows best 0.
        if (animationTick > 4 && this.currentNode < 32) {
            byte best = this.stageProgress[this.currentNode];
            if (best < 0) {
                best = 0;
            }

            // Side 2 (bubble to the left) when the cursor is in the right half of the screen, side
            // 3 otherwise; drawBubble may still flip it.
            this.drawBubble(g, targetX - cameraX > screenW >> 1 ? 2 : 3, targetX - cameraX - 5, targetY - cameraY - 16,
                    Player.BANNER_W, Player.BANNER_H, background.getWidth(), 12, 12, 3, best);
        }
    }

    /**
     * The old background is released and collection requested before the title image is decoded;
     * the player is placed at x 64, y 112 to walk the title screen.
     */
    public void enterTitle() {
        try {
            this.viewX = 0;
            this.stageLoaded = true;
            this.backgroundHidden = true;
            this.selectedOption = -1;
            this.background = null;
            System.gc();
            this.background = Image.createImage("/t.png");
            this.player.spawnAt(screenW >> 1, introTargetY - spawnYOffset);
            this.backgroundHidden = false;
            this.playSound(18, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * State 17 shows e.png with the code, the summed bests and the summed targets painted over it.
     */
    public void enterCredits() {
        try {
            this.backgroundHidden = true;
            this.background = null;
            System.gc();
            this.background = Image.createImage("/e.png");
            backgroundId = -1;
            screenState = 17;
            this.backgroundHidden = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the map background and switches to map selection (state 15) with the camera on the
     * current node. A scripted stage ends here, and remembered sub-area state is cleared.
     */
    public void enterMap() {
        try {
            this.backgroundHidden = true;
            scriptedStage = false;
            this.background = null;
            System.gc();
            this.background = Image.createImage("/m.png");
            backgroundId = -1;
            animationTick = 0;
            this.resetLevelSlots();
            // With map and screen both 128 pixels these limits are 0, so the map camera stays at
            // 0,0.
            this.cameraMaxX = mapPixelW - screenW;
            this.cameraMaxY = mapPixelH - screenH;
            cornerIconTimer = cornerIconFrames;
            this.targetX = this.mapPositions[this.currentNode << 1] & 255;
            this.targetY = this.mapPositions[(this.currentNode << 1) + 1] & 255;
            this.clampPan();
            // Keys queued during the transition are dropped so they do not move the map cursor.
            AudioKeyManager.discardQueued();
            screenState = 15;
            this.backgroundHidden = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads currentStage through an entrance, or fresh when entrance is -1; used for both the
     * first entry and moves between areas.
     */
    public void loadStage(int entrance) {
        try {
            this.resetScreen();
            if (entrance == -1) {
                this.score = 0;
            }

            this.loadLevel(this.currentStage, entrance);

            int backgroundIndex;
            // The first area of a stage takes its background from currentNode >> 3; every other
            // area uses b4.png. Index 0 is raised to 1, so nodes 0 to 15 share b1.png.
            if (this.slotIndex == 0) {
                backgroundIndex = this.stageIndex();
            } else {
                backgroundIndex = 4;
            }

            if (backgroundIndex == 0) {
                backgroundIndex = 1;
            }

            if (backgroundIndex != backgroundId) {
                this.background = null;
                System.gc();
                this.background = Image.createImage("/b" + backgroundIndex + ".png");
            }
            cameraMoving = false;
            backgroundId = backgroundIndex;
            this.bgScaleX = mapPixelW - screenW;
            this.bgScaleY = mapPixelH - screenH;
            // Places the player at the spawn point that loadLevel chose for this entrance.
            this.player.spawnAt(this.spawnX, this.spawnY);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Eight nodes per group: node 19 gives 2.
     */
    public int stageIndex() {
        return this.currentNode >> 3;
    }

    /**
     * Direction 2 steps back and 3 steps forward; above node 18 the two are swapped, so the same
     * key reverses its effect on that part of the map.
     */
    public void moveSelection(int direction) {
        this.playSound(4, 1);
        animationTick = 0;
        if (this.currentNode > 18) {
            if (direction == 2) {
                direction = 3;
            } else {
                direction = 2;
            }
        }

        // Back is always allowed down to node 0; forward only from a node already reached (best
        // above -1), up to node 32.
        if (direction == 2) {
            --this.currentNode;
            if (this.currentNode < 0) {
                this.currentNode = 0;
            }
        } else if (this.stageProgress[this.currentNode] > -1) {
            ++this.currentNode;
            if (this.currentNode > 32) {
                this.currentNode = 32;
            }
        }

        this.targetX = this.mapPositions[this.currentNode << 1] & 255;
        this.targetY = this.mapPositions[(this.currentNode << 1) + 1] & 255;
        this.clampPan();
    }

    /**
     * subState 0 ends on the map and 1 ends in the stage chosen from the map; run advances the
     * slide.
     */
    public void startTransition(int subState) {
        this.transitionOffset = 0;
        this.transitionSpeed = transitionStartSpeed;
        screenState = 13;
        screenSubState = subState;
        this.playSound(3, 1);
    }

    public void finishStage() {
        // A node at -1 takes any finished score, including 0.
        if (this.score > this.stageProgress[this.currentNode]) {
            this.stageProgress[this.currentNode] = (byte) this.score;
        }

        this.saveGame(false);
        this.startTransition(0);
    }

    /**
     * eventIndex indexes (target, argument) pairs: a script of 6 ints holds 3 events, and reaching
     * index 3 finishes the stage.
     */
    public void advanceEvent() {
        // After the last pair, the stage finishes and the previous pair's values stay in place.
        ++eventIndex;
        if (eventIndex == this.eventScripts[scriptIndex].length >> 1) {
            this.finishStage();
            return;
        }
        this.eventArg = this.eventScripts[scriptIndex][(eventIndex << 1) + 1];
        this.eventTarget = this.eventScripts[scriptIndex][eventIndex << 1];
    }

    /**
     * An argument of 0 or more lets every frame through; a negative one lets frames through only
     * while key -eventArg is held. In that case all keys are cleared and that one set again, so
     * handleInput sees only the scripted key.
     */
    public void runEvent() {
        if (this.eventArg >= 0) {
            AudioKeyManager.clearKeys();
            this.eventReady = true;
        } else if (AudioKeyManager.keyPressed[-this.eventArg]) {
            AudioKeyManager.clearKeys();
            AudioKeyManager.keyPressed[-this.eventArg] = true;
            this.eventReady = true;
        }

        // frameCounter rises by 1 per frame let through, so it meets eventTarget exactly and the
        // next pair is loaded.
        if (this.eventReady) {
            ++frameCounter;
            if (frameCounter == this.eventTarget) {
                this.advanceEvent();
            }
        }
    }

    /**
     * eventIndex -1 makes advanceEvent load pair 0.
     */
    public void beginEvent() {
        if (this.currentNode == 0) {
            scriptIndex = 0;
        } else {
            scriptIndex = 1;
        }

        eventIndex = -1;
        this.eventArg = -1;
        this.advanceEvent();
    }

    /**
     * True while a scripted key is awaited and the camera is still. Keys 10-14 set hintKey, and
     * the hint shows hintKey - 1, so key 12 shows 4. Other keys keep the previous value.
     */
    public boolean checkEventKey() {
        if (this.cameraMoving) {
            return false;
        } else {
            if (this.eventArg < 0) {
                switch (-this.eventArg) {
                    case 10:
                        this.hintKey = 3;
                        break;
                    case 11:
                        this.hintKey = 9;
                        break;
                    case 12:
                        this.hintKey = 5;
                        break;
                    case 13:
                        this.hintKey = 7;
                        break;
                    case 14:
                        this.hintKey = 6;
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Keys are logical numbers from AudioKeyManager; 10 to 14 act in play and menus, 15 toggles
     * pause and 16 leaves the current screen.
     */
    public void handleInput() {
        try {
            if (this.inputCooldown > 0) {
                --this.inputCooldown;
                return;
            }

            int key;
            switch (screenState) {
                case 0:
                    break;
                case 4:
                    // Key 16 leaves the stage for the map, but not while paused; key 15 toggles
                    // pause and empties the key queue so the toggle press does nothing else.
                    if (AudioKeyManager.isKeyPressed(16) && !this.paused) {
                        this.startTransition(0);
                    } else if (AudioKeyManager.isKeyPressed(15)) {
                        this.paused = !this.paused;
                        this.inputCooldown = cooldownFrames;
                        AudioKeyManager.clearKeys();
                        AudioKeyManager.discardQueued();
                    }

                    // While paused, key 10 toggles sound and key 11 music, each saved at once.
                    if (this.paused) {
                        key = AudioKeyManager.pollKey();
                        if (key == 10) {
                            this.soundOn = !this.soundOn;
                            this.saveGame(false);
                            return;
                        }
                        if (key == 11) {
                            this.musicOn = !this.musicOn;
                            this.saveGame(false);
                        }
                        return;
                    }

                    if (!this.eventReady) {
                        return;
                    }

                    if (cameraMoving) {
                        return;
                    }

                    // One movement action per pass, with 10 having priority over 11, 12 and 13;
                    // key 14 is checked separately and can act in the same pass.
                    if (AudioKeyManager.isKeyPressed(10)) {
                        this.player.advanceStep();
                    } else if (AudioKeyManager.isKeyPressed(11)) {
                        this.player.tickJumpWindow();
                    } else if (AudioKeyManager.isKeyPressed(12)) {
                        this.player.pressDirection(2);
                    } else if (AudioKeyManager.isKeyPressed(13)) {
                        this.player.pressDirection(3);
                    }

                    if (AudioKeyManager.isKeyPressed(14)) {
                        // 1000 finishes the stage when no balloons are left. Otherwise the camera
                        // pans once to the last state 1 item short of its final frame.
                        if (this.hoveredItem == 1000) {
                            if (this.balloonsLeft == 0) {
                                this.finishStage();
                                return;
                            }

                            if (screenSubState == 0) {
                                screenSubState = 3;
                                // Searches the items from the last one down and pans to the first
                                // balloon item not yet on its last frame; with none left,
                                // sub-state 3 is still set and run pans back to the player.
                                int index = this.itemCount;
                                Enemy item;

                                do {
                                    if (--index < 0) {
                                        return;
                                    }

                                    item = this.itemList[index];
                                } while (item.state != 1 || item.frame >= itemFrameCounts[1] - 1);

                                this.pushPan(item.x + 8, item.y + 8);
                            }
                            return;
                        }

                        // Any other hovered value is a stage index, entered through entrance
                        // hoverEntrance.
                        if (this.hoveredItem != -1) {
                            this.enterStage(this.hoveredItem, this.hoverEntrance);
                            return;
                        }

                        this.player.startAttack();
                    }
                    return;
                case 7:
                case 16:
                    // After the 40-pass delay, any pollKey result other than -66 returns to the
                    // map.
                    if (AudioKeyManager.pollKey() != -66 && tickCount > panDelay) {
                        this.enterMap();
                        screenState = 15;
                    }
                    return;
                case 9:
                    // On the title, keys 12 and 13 walk the player; key 14 toggles whichever
                    // option the player stands on and blocks input for 12 calls.
                    if (AudioKeyManager.isKeyPressed(12)) {
                        this.player.pressDirection(2);
                    } else if (AudioKeyManager.isKeyPressed(13)) {
                        this.player.pressDirection(3);
                    } else if (AudioKeyManager.isKeyPressed(14)) {
                        switch (this.selectedOption) {
                            case 0:
                                this.soundOn = !this.soundOn;
                                if (this.soundOn) {
                                    this.playSound(18, 1);
                                } else {
                                    AudioKeyManager.stopSound();
                                }

                                this.saveGame(false);
                                break;
                            case 1:
                                this.musicOn = !this.musicOn;
                                this.vibrateMusic();
                                this.saveGame(false);
                                break;
                            default:
                                break;
                        }

                        this.inputCooldown = cooldownFrames << 1;
                    }

                    // Key 16 leaves the title for the map.
                    if (AudioKeyManager.pollKey() == 16) {
                        AudioKeyManager.stopSound();
                        this.enterMap();
                        this.requestRepaint();
                    }
                    break;
                case 15:
                    // Map: 12 and 13 move the cursor, 14 enters the node and 16 returns to the
                    // title.
                    key = AudioKeyManager.pollKey();
                    if (key == 12) {
                        this.moveSelection(2);
                    } else if (key == 13) {
                        this.moveSelection(3);
                    }

                    // Progress is saved before entering so currentNode is kept.
                    if (key == 14) {
                        this.saveGame(false);
                        if (this.currentNode < 32) {
                            byte stage = nodeStages[this.currentNode];
                            // A negative entry marks a scripted stage; its script starts before
                            // the transition, and the absolute value is the stage to load.
                            scriptedStage = stage < 0;
                            if (scriptedStage) {
                                this.beginEvent();
                            }

                            this.currentStage = Math.abs(stage);
                            this.player.resetCounters();
                            this.startTransition(1);
                            this.playSound(3, 1);
                            return;
                        }
                        // Node 32 has no stage and opens the results screen.
                        this.enterCredits();
                        this.requestRepaint();
                        return;
                    }
                    if (key == 16) {
                        this.enterTitle();
                        screenState = 9;
                        // mapPixelH - screenH is 0, so the title is shown from its top.
                        this.viewY = mapPixelH - screenH;
                    }
                    return;
                case 17:
                    if (AudioKeyManager.pollKey() != -66) {
                        this.enterMap();
                    }
                    return;
                case 19:
                    if (AudioKeyManager.pollKey() != -66) {
                        screenState = 0;
                        this.requestRepaint();
                    }
                    return;
                default:
                    return;
            }

            // Reached from states 0 and 9, the only cases that do not return.
            if (AudioKeyManager.pollKey() == 16) {
                AudioKeyManager.stopSound();
                this.enterMap();
                screenState = 15;
                this.requestRepaint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stops the loop; startThread must be called to resume.
     */
    public void pauseGame() {
        this.stopThread();
    }

    public void refreshSprite() {
        this.repaint();
    }

    /**
     * The index is advanced before reading, so after resetScreen sets it to 0 the first value
     * comes from index 1. With 4 entries the order is 1, 2, 3, 0, 1.
     */
    public static byte nextRandomByte() {
        ++randomIndex;
        if (randomIndex >= randomTable.length) {
            randomIndex = 0;
        }

        return randomTable[randomIndex];
    }

    /**
     * Creates the thread at first and again after stopThread; other calls only unpause.
     */
    public void startThread() {
        if (this.gameThread == null || stopRequested) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

        this.paused = false;
    }


    /**
     * Only sets the flag: the loop ends after its current pass and the thread is not waited for.
     */
    public void stopThread() {
        stopRequested = true;
    }


    /**
     * Reads an int length and then that many bytes; any failure gives null, which makes the next
     * use of the result throw.
     */
    public byte[] readBytes() {
        try {
            byte[] bytes = new byte[this.dataStream.readInt()];
            this.dataStream.readFully(bytes);
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    public int[] readInts() {
        try {
            // The stored length counts bytes, so 24 gives 6 ints.
            int count = this.dataStream.readInt() >> 2;
            int[] values = new int[count];

            for (int i = 0; i < count; ++i) {
                values[i] = this.dataStream.readInt();
            }

            return values;
        } catch (Exception e) {
            return null;
        }
    }

    public Image[] readImages(int count) throws IOException {
        Image[] images = new Image[count];

        for (int i = 0; i < count; ++i) {
            images[i] = this.readImage();
        }

        return images;
    }

    /**
     * Same length-prefixed block as readBytes, decoded as an image; a failure gives null and the
     * stream may be left mid-block.
     */
    public Image readImage() {
        try {
            int length = this.dataStream.readInt();
            byte[] bytes = new byte[length];
            this.dataStream.readFully(bytes);
            return Image.createImage(bytes, 0, length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An int count followed by that many modified-UTF strings; errors propagate to the caller.
     */
    public String[] readStrings() throws IOException {
        int count = this.dataStream.readInt();
        String[] strings = new String[count];

        for (int i = 0; i < count; ++i) {
            strings[i] = this.dataStream.readUTF();
        }

        return strings;
    }

    /**
     * In a scripted stage, play keys pass only while a scripted key is awaited and not paused;
     * keys in groups 15 and 16 always pass.
     */
    public void keyPressed(int keyCode) {
        if (scriptedStage) {
            int[] group = AudioKeyManager.getKeyGroup(keyCode);
            if (group[0] != 15 && group[0] != 16 && !this.paused) {
                if (this.eventArg < 0) {
                    AudioKeyManager.pressKey(keyCode);
                }
            } else {
                AudioKeyManager.pressKey(keyCode);
            }
        } else {
            AudioKeyManager.pressKey(keyCode);
        }

    }

    /**
     * Releases are passed on unfiltered, even in scripted stages.
     */
    public void keyReleased(int keyCode) {
        AudioKeyManager.releaseKey(keyCode);
    }

    /**
     * Each phase lasts 2 calls; when phase 4 wraps to 0 the tick is set to -1, so phase 0 lasts 3
     * calls.
     */
    public void tickBlink() {
        ++this.flashTick;
        if (this.flashTick > 1) {
            this.flashTick = 0;
            ++this.flashPhase;
            if (this.flashPhase == 4) {
                this.flashPhase = 0;
                this.flashTick = -1;
            }
        }

    }

    /**
     * Waits 40 passes with keys discarded, plays sound 2 once, then grows slideOffset by 2 per
     * pass below 8 pixels and by 1 + offset / 16 after that, so the slide speeds up: 2, 4, 6, 8,
     * 9, 10, ... 17, 19.
     */
    public void updateSlide() {
        if (tickCount < panDelay) {
            ++tickCount;
            AudioKeyManager.discardQueued();
            return;
        }

        if (tickCount == panDelay) {
            ++tickCount;
            this.playSound(2, 1);
        }

        this.slideOffset += panStep;
        if (this.slideOffset < tileSize) {
            this.slideOffset += panStep;
        } else {
            this.slideOffset += this.slideOffset >> panShift;
        }

        // Distance that would centre the player on screen; the scroll moves 1 pixel toward it per
        // pass and stops within 1 pixel.
        int targetScrollX = (screenW >> 1) - (this.player.spriteX + (Player.HITBOX_W >> 1) - this.viewX);
        int targetScrollY = (screenH >> 1) - (this.player.getDrawY() + (Player.HITBOX_W >> 1) - this.viewY);
        if (this.scrollX < targetScrollX && targetScrollX - this.scrollX > panStep) {
            this.scrollX += panStep;
        } else if (this.scrollX > targetScrollX && this.scrollX - targetScrollX > panStep) {
            this.scrollX -= panStep;
        }

        if (this.scrollY < targetScrollY && targetScrollY - this.scrollY > panStep) {
            this.scrollY += panStep;
        } else if (this.scrollY > targetScrollY && this.scrollY - targetScrollY > panStep) {
            this.scrollY -= panStep;
        }

        // The slide ends once it has moved further than both the remaining level width and 128
        // pixels; the view then shifts so the player appears centred in the state 16 spotlight.
        if (this.slideOffset > this.mapWidth - this.viewX && this.slideOffset > mapPixelW) {
            this.playSound(6, 1);
            screenState = 16;
            int shiftX = (screenW >> 1) - (this.player.spriteX + (Player.HITBOX_W >> 1) - this.viewX);
            int shiftY = (screenH >> 1) - (this.player.getDrawY() + (Player.HITBOX_W >> 1) - this.viewY);
            this.viewX -= shiftX;
            this.viewY -= shiftY;
        }

    }

    /**
     * Enters state 7 with the slide and scroll at rest and the delay counter at 0.
     */
    public void startSlide() {
        screenState = 7;
        this.slideOffset = 0;
        this.shakeOffset = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        tickCount = 0;
        // Each slide counts into deathCount, which is saved at once.
        this.countDeath();
        AudioKeyManager.discardQueued();
    }

    public void countDeath() {
        ++deathCount;
        this.saveGame(false);
    }


    /**
     * Draws the decimal digits of value with numberImages, 7 pixels apart; centring shifts only
     * single-digit values by 3 pixels. value must not be negative, since the '-' sign would reach
     * parseInt and throw.
     */
    public void drawNumber(Graphics g, int value, int x, int y, boolean center) {
        String text = "" + value;

        for (int i = 0; i < text.length(); ++i) {
            int digit = Integer.parseInt(text.substring(i, i + 1));
            int offset = 0;
            if (center && value < 10) {
                offset = digitSpacing >> 1;
            }

            g.drawImage(this.numberImages[digit], x + i * digitSpacing + offset, y, 20);
        }

    }

    /**
     * Side 2 puts the bubble left of the anchor and 3 to its right; if that side lacks width + 4
     * pixels the other is used. With anchorX 10 and width 40, 10 < 44 so a side 2 bubble moves
     * right.
     */
    public void drawBubble(Graphics g, int side, int anchorX, int anchorY, int width, int height, int areaWidth,
            int anchorWidth, int anchorHeight, int icon, int value) {
        int actualSide = side;
        if (side == 2) {
            if (anchorX < width + bubblePad) {
                actualSide = 3;
            }
        } else if (areaWidth - (anchorX + anchorWidth) < width + bubblePad) {
            actualSide = 2;
        }

        int left;
        if (actualSide == 2) {
            left = anchorX - (width + bubblePad);
        } else {
            left = anchorX + (anchorWidth + bubblePad + bubbleGap);
        }

        // The bubble's bottom lines up with the anchor's bottom, but its top never goes above 0.
        int top = anchorY + anchorHeight - height;
        if (top < 0) {
            top = 0;
        }

        g.setColor(0);
        g.fillRoundRect(left, top, width, height, 3, 3);
        g.setColor(16777215);
        g.fillRect(left + bubbleGap, top + bubbleGap, width - (bubbleGap << 1), height - (bubbleGap << 1));
        // The tail sits on the edge that faces the anchor: tail 1 on the right of a left bubble,
        // tail 0 on the left of a right bubble.
        if (actualSide == 2) {
            g.drawImage(this.bubbleTails[1], left + width - 2, top + (height >> 1), 20);
        } else {
            g.drawImage(this.bubbleTails[0], left - bubblePad - 2, top + (height >> 1), 20);
        }

        switch (icon) {
            case 0:
                g.drawImage(this.itemImages[3][vectorUi ? 1 : 2], left + bubbleIconX, top + bubbleIconY, 20);
                break;
            case 1:
                g.drawImage(this.menuIcon, left + bubbleIconX + iconOffX, top + bubbleIconY + iconOffY + 2, 20);
                break;
            case 2:
                g.drawImage(this.itemImages[1][1], left + bubbleIconX, top + bubbleIconY, 20);
                break;
            case 3:
                g.drawImage(this.itemImages[2][0], left + bubbleIconX - 1, top + bubbleIconY, 20);
        }

        // Shows value above the node's target from nodeTargets, with a red line between them.
        if (value != -1) {
            g.drawImage(this.numberImages[10], left + bubbleCoinX, top + bubbleCoinY, 20);
            this.drawNumber(g, value, left + bubbleTextX, top + bubbleTextY, true);
            this.drawNumber(g, nodeTargets[this.currentNode], left + bubbleTextX, top + bubbleTextY2, true);
            g.setColor(16711680);
            g.drawLine(left + bubbleTextX + 1, top + bubbleTextY2 - 2, left + bubbleTextX + lineLen, top + bubbleTextY2 - 2);
        } else {
            // With value -1 no numbers are drawn and tail image 2 is shown inside the bubble
            // instead.
            g.drawImage(this.bubbleTails[2], left + width - bubbleKeyX, top + bubbleKeyY, 20);
        }

    }

    // Draws a blinking key hint box with the key's digit.
    public void drawKeyHint(Graphics g, int digit, int x, int y) {
        // The shadow is offset by +shift and the box by -shift, with phase 3 drawn like phase 1,
        // so over phases 0, 1, 2, 1 the box appears to press in and out.
        this.tickBlink();
        int shift = this.flashPhase;
        if (shift == 3) {
            shift = 1;
        }

        g.setColor(1661780);
        boolean wide = false;
        g.fillRect(x + shift, y + shift, wide ? hintBoxSize << 1 : hintBoxSize, hintBoxSize);
        if (vectorUi) {
            int boxX = x - shift;
            int boxY = y - shift;
            g.setColor(0);
            g.fillRect(boxX, boxY, hintBoxSize, hintBoxSize);
            g.setColor(13408767);
            g.fillRect(boxX + 1, boxY + 1, hintBoxSize - 2, hintBoxSize - 2);
        } else {
            g.drawImage(wide ? this.buttonOnSelected : this.buttonOn, x - shift, y - shift, 20);
        }

        this.drawNumber(g, digit, x + hintDigitX - shift, y + hintDigitY - shift, false);
        if (wide) {
            switch (digit) {
                case 2:
                    g.drawImage(this.heartIcon, x + hintDigitX - shift + hintBoxSize, y + 2 + hintDigitY - shift, 20);
                    break;
                case 4:
                    g.drawImage(this.starIcon, x + hintDigitX - shift + hintBoxSize, y + 2 + hintDigitY - shift, 20);
                    break;
                case 6:
                    g.drawImage(this.coinIcon, x + hintDigitX - shift + hintBoxSize, y + 2 + hintDigitY - shift, 20);
                    break;
                case 8:
                    g.drawImage(this.keyIcon, x + hintDigitX - shift + hintBoxSize, y + 2 + hintDigitY - shift, 20);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sums the 33 targets; the results screen shows it as the total.
     */
    public int sumMaxScores() {
        int total = 0;
        int node = 33;
        while (--node >= 0) {
            total += nodeTargets[node];
        }
        return total;
    }

    /**
     * Nodes at -1 or 0 add nothing, so unplayed nodes do not lower the total.
     */
    public int sumBestScores() {
        int total = 0;
        int node = 33;
        while (--node >= 0) {
            byte best = this.stageProgress[node];
            if (best > 0) {
                total += best;
            }
        }
        return total;
    }

    public int computeCode() {
        // The best total shifted 12 bits plus deathCount, shifted 8 more, then its remainder mod
        // 251 is added. Best 10 and counter 3: 40963 << 8 = 10486528, remainder 250, result
        // 10486778.
        int code = ((this.sumBestScores() << 12) + deathCount) << 8;
        return code + code % 251;
    }

    /**
     * Centred panel: left = (128 - 64) >> 1 = 32, top = (128 - 20) >> 1 = 54; the node number is
     * shown 1-based.
     */
    public void drawStagePanel(Graphics g) {
        int left = screenW - panelW >> 1;
        int top = screenH - panelH >> 1;
        g.setColor(16777215);
        g.fillRect(left, top, panelW, panelH);
        g.setColor(39423);
        g.fillRect(left + 1, top + 1, panelW - 2, panelH - 2);
        this.drawNumber(g, this.currentNode + 1, (screenW >> 1) - panelDigitOffsetX, top + 6, true);
        if (!scriptedStage) {
            // Anchor 24 is TOP|RIGHT, so the second image is placed against the panel's right
            // edge.
            g.drawImage(this.itemImages[1][0], left + panelIconInset, top + 2, 20);
            g.drawImage(this.itemImages[1][vectorUi ? 0 : 2], left + panelW - panelIconInset, top + 2, 24);
        } else {
            g.drawImage(this.player.bodySprites[2], left + 4, top + 5, 20);
            g.drawImage(this.player.bodySprites[7], left + panelW - 4, top + 5, 24);
            g.drawImage(this.arrowImage, left + panelArrowInset, top + 2, 20);
            g.drawImage(this.arrowImage, left + panelW - panelArrowInset, top + 2, 24);
        }
    }

    /**
     * Box of 40 by 40 pixels with key hints 2 and 8 and the two sound icons, centred on x 74 with
     * anchor 3 (HCENTER|VCENTER).
     */
    public void drawSoundPrompt(Graphics g) {
        g.setColor(16777215);
        g.fillRect(screenW - menuW >> 1, screenH - menuH >> 1, menuW, menuH);
        g.setColor(13209);
        g.fillRect((screenW - menuW >> 1) + 1, (screenH - menuH >> 1) + 1, menuW - 2, menuH - 2);
        this.drawKeyHint(g, 2, menuKeyX, menuKeyY1);
        this.drawKeyHint(g, 8, menuKeyX, menuKeyY2);
        cornerIconTimer = 0;
        g.drawImage(this.leftCornerIcon, 0, screenH - cornerIconH, 20);
        g.drawImage(this.soundOnIcon, menuIconX, menuRow1Y, 3);
        g.drawImage(this.soundOffIcon, menuIconX, menuRow2Y, 3);
    }

    /**
     * Key hints sit beside each option, and a disabled option is crossed out in vector mode or
     * covered by buttonOff otherwise; the music row appears only when musicEnabled.
     */
    public void drawPauseMenu(Graphics g) {
        g.setColor(16777215);
        g.fillRect(screenW - menuW >> 1, screenH - menuH >> 1, menuW, menuH);
        g.setColor(13209);
        g.fillRect((screenW - menuW >> 1) + 1, (screenH - menuH >> 1) + 1, menuW - 2, menuH - 2);
        this.drawKeyHint(g, 2, menuKeyX, menuKeyY1);
        if (musicEnabled) {
            this.drawKeyHint(g, 8, menuKeyX, menuKeyY2);
        }
        cornerIconTimer = 0;
        g.drawImage(this.leftCornerIcon, 0, screenH - cornerIconH, 20);
        g.drawImage(this.soundOnHover, menuIconX, menuRow1Y, 3);
        if (musicEnabled) {
            g.drawImage(this.musicOnHover, menuIconX, menuRow2Y, 3);
        }
        if (vectorUi) {
            g.setColor(16711680);
            if (!this.soundOn) {
                g.drawLine(menuIconX - 6, menuRow1Y - 6, menuIconX + 6, menuRow1Y + 6);
                g.drawLine(menuIconX + 6, menuRow1Y - 6, menuIconX - 6, menuRow1Y + 6);
            }
            if (musicEnabled && !this.musicOn) {
                g.drawLine(menuIconX - 6, menuRow2Y - 6, menuIconX + 6, menuRow2Y + 6);
                g.drawLine(menuIconX + 6, menuRow2Y - 6, menuIconX - 6, menuRow2Y + 6);
            }
        } else {
            if (!this.soundOn) {
                g.drawImage(this.buttonOff, menuIconX, menuRow1Y, 3);
            }
            if (musicEnabled && !this.musicOn) {
                g.drawImage(this.buttonOff, menuIconX, menuRow2Y, 3);
            }
        }
    }

    public void drawGame(Graphics g, int offsetY) {
        try {
            // An undrawn update is pending only after run clears drawn, so while the last frame is
            // still current nothing new is drawn.
            if (screenState == 4 && screenSubState == 0 && this.drawn) {
                return;
            }
            // Entities advance only in plain play with a still camera, and in a scripted stage only
            // once the event allows it.
            boolean update = screenState == 4 && screenSubState == 0 && !this.cameraMoving;
            if (scriptedStage && !this.eventReady) {
                update = false;
            }
            // A non-zero offset comes from a transition; the clip keeps the sliding picture inside
            // the screen.
            if (offsetY != 0) {
                g.translate(0, offsetY);
                g.setClip(0, 0, screenW, screenH);
            }
            // During the slide the background moves right by slideOffset while the map is drawn
            // shifted left by the same amount (translate +s, then -2s), and the player is drawn
            // only with scrollX, scrollY.
            if (screenState == 7) {
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                g.translate(this.slideOffset, 0);
            }
            // Background position scales the view into the background's spare size; with both
            // scales 0 it stays at 0,0.
            int backgroundX = this.viewX * this.bgScaleX / (this.mapWidth + screenW);
            int backgroundY = this.viewY * this.bgScaleY / (this.mapHeight + screenH);
            g.drawImage(this.background, -backgroundX, -backgroundY, 20);
            if (screenState == 7) {
                g.translate(-(this.slideOffset << 1), 0);
            }
            // World coordinates from here until the matching translate back.
            g.translate(-this.viewX, -this.viewY);
            this.drawMap(g, this.viewX, this.viewY, update);
            if (screenState == 7) {
                g.translate(this.slideOffset + this.scrollX, this.scrollY);
                this.player.draw(g, this.viewX, this.viewY);
            } else {
                this.player.draw(g, this.viewX, this.viewY);
            }
            g.translate(this.viewX, this.viewY);
            if (screenState != 7) {
                if (this.followingMode) {
                    this.drawFollower(g, this.viewX, this.viewY, this.player.mode == 3 && this.player.effectVisible);
                }
                if (this.hudState != 0) {
                    this.drawHud(g);
                }
                ++this.idleTick;
                // A 41-pass cycle: hitCount for 10 passes, hitCount + 1 for the other 31.
                if (this.idleTick > 40) {
                    this.idleTick = 0;
                }
                // Icon index shown is hitCount for 10 passes and hitCount + 1 for the other 31.
                int icon = this.idleTick < 10 ? this.player.hitCount : this.player.hitCount + 1;
                g.drawImage(this.hitIcons[icon], screenW - hudIconMarginX, hudIconY, 3);
                boolean showHint = false;
                // In free play a hovered target shows hint key 6, drawn as digit 5.
                if (this.hoveredItem != -1 && screenSubState == 0 && !scriptedStage) {
                    this.hintKey = 6;
                    showHint = true;
                } else if (scriptedStage && this.checkEventKey()) {
                    showHint = true;
                }
                if (showHint) {
                    this.drawKeyHint(g, this.hintKey - 1, hintIconX, 16);
                }
                if (cornerIconTimer > 0) {
                    --cornerIconTimer;
                    g.drawImage(this.leftCornerIcon, 0, screenH - cornerIconH, 20);
                    g.drawImage(this.rightCornerIcon, screenW - cornerIconW, screenH - cornerIconH, 20);
                }
            }
            // Marks the frame for run, which waits for it before the next update.
            this.drawn = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys held while hidden are dropped, and play resumes paused.
     */
    public void showNotify() {
        AudioKeyManager.clearKeys();
        AudioKeyManager.discardQueued();
        if (screenState == 4) {
            this.paused = true;
        }
    }

    /**
     * When paused, only the pause menu is drawn, whatever the state, and the frame still counts as
     * drawn.
     */
    public void paint(Graphics g) {
        if (this.paused) {
            this.drawPauseMenu(g);
            this.drawn = true;
            return;
        }
        switch (screenState) {
            case -1:
                g.drawImage(this.background, 0, 0, 20);
                g.setColor(16751052);
                // One 7-pixel bar per loading step, 8 pixels apart along the bottom.
                for (int i = 0; i < this.loadingDots; i++) {
                    g.fillRect(i * barSlotW + 1, screenH - barH - 2, barSlotW - 1, barH);
                }
                break;
            case 0:
                ++this.stepTick;
                if (this.stepTick > introScrollDelay) {
                    boolean done = false;
                    // introTargetY equals screenH, so the intro ends on the first pass and moves
                    // straight to the title.
                    if (introTargetY > screenH) {
                        ++this.viewY;
                    } else {
                        done = true;
                    }
                    if (done || this.viewY >= introTargetY - screenH) {
                        this.stepTick = 0;
                        screenState = 9;
                        this.requestRepaint();
                    }
                }
                this.drawTitle(g);
                break;
            case 4:
            case 6:
            case 7:
                this.drawGame(g, 0);
                break;
            case 9:
                this.drawTitle(g);
                break;
            case 13:
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                if (this.background != null) {
                    // Sub-state 0 slides the stage out and the map in; sub-state 1 slides the map
                    // out and the stage in. The panel is drawn first, so it shows where the
                    // sliding picture has moved off.
                    switch (screenSubState) {
                        case 0:
                            this.drawGame(g, this.transitionOffset);
                            break;
                        case 1:
                            this.drawStagePanel(g);
                            this.drawWorld(g, this.transitionOffset);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                if (this.background != null) {
                    switch (screenSubState) {
                        case 0:
                            this.drawWorld(g, this.transitionOffset);
                            break;
                        case 1:
                            this.drawStagePanel(g);
                            this.drawGame(g, this.transitionOffset);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 15:
                this.drawWorld(g, 0);
                break;
            case 16:
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                g.setColor(13421619);
                // A 30 degree arc from -105 degrees of a 110 by 178 oval whose centre is 10 pixels
                // above the screen, then a small ellipse where it ends, with the player drawn over
                // both.
                g.fillArc((screenW >> 1) - (beamWidth >> 1), -((beamHeight >> 1) + 10), beamWidth, beamHeight, -105, 30);
                g.setColor(16777011);
                g.fillArc((screenW >> 1) - (spotWidth >> 1), (beamHeight >> 1) - (spotHeight >> 1) - 10, spotWidth, spotHeight, 0, 360);
                g.translate(-this.viewX, -this.viewY);
                this.player.draw(g, this.viewX, this.viewY);
                g.translate(this.viewX, this.viewY);
                break;
            case 17:
                if (!this.backgroundHidden) {
                    g.drawImage(this.background, 0, 0, 20);
                }
                // The code, the summed bests and the summed targets are drawn over the results
                // image.
                this.drawNumber(g, this.computeCode(), codeX, codeY, false);
                this.drawNumber(g, this.sumBestScores(), bestX, bestY, true);
                this.drawNumber(g, this.sumMaxScores(), totalX, totalY, false);
                break;
            case 18:
                this.drawSoundPrompt(g);
                break;
            case 19:
                this.drawCredits(g);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the player's title movement on every title paint and picks the option under it from
     * subPixelX >> 3, columns 54 to 68.
     */
    public void drawTitle(Graphics g) {
        this.player.updatePhysics(true);
        this.selectedOption = -1;
        int column = this.player.subPixelX >> 3;
        if (column >= soundOptionX && column <= soundOptionX + optionWidth) {
            this.selectedOption = 0;
        } else if (column >= musicOptionX && column <= musicOptionX + optionWidth && musicEnabled) {
            this.selectedOption = 1;
        }
        try {
            if (!this.backgroundHidden) {
                g.drawImage(this.background, 0, -this.viewY, 20);
            }
        } catch (Exception ignored) {
        }
        g.translate(-this.viewX, -this.viewY);
        this.player.draw(g, 0, this.viewY);
        g.translate(this.viewX, this.viewY);
        if (screenState == 9 && this.selectedOption != -1) {
            this.hintKey = 6;
            // The hint rises 17 pixels above the option and shows digit 5.
            this.drawKeyHint(g, this.hintKey - 1, this.selectedOption == 0 ? soundOptionX : musicOptionX, soundOptionY - this.viewY - titleHintRise);
        }
        if (vectorUi) {
            g.setColor(16711680);
            if (!this.soundOn) {
                g.drawLine(soundOptionX, soundOptionY - this.viewY, soundOptionX + 11, soundOptionY + 11 - this.viewY);
                g.drawLine(soundOptionX + 11, soundOptionY - this.viewY, soundOptionX, soundOptionY + 11 - this.viewY);
            }
            if (musicEnabled && !this.musicOn) {
                g.drawLine(musicOptionX, musicOptionY - this.viewY, musicOptionX + 11, musicOptionY + 11 - this.viewY);
                g.drawLine(musicOptionX + 11, musicOptionY - this.viewY, musicOptionX, musicOptionY + 11 - this.viewY);
            }
        } else {
            if (!this.soundOn) {
                g.drawImage(this.buttonOff, soundOptionX, soundOptionY - this.viewY, 20);
            }
            if (!this.musicOn && musicEnabled) {
                g.drawImage(this.buttonOff, musicOptionX, musicOptionY - this.viewY, 20);
            }
        }
        // Walking past the right edge opens the map; walking left of x 8 exits the application.
        int playerX = this.player.spriteX;
        if (playerX > screenW - (Player.HITBOX_W + 4)) {
            AudioKeyManager.stopSound();
            this.enterMap();
        } else if (playerX < tileSize) {
            this.midlet.destroyApp(true);
            this.midlet.notifyDestroyed();
        }
    }

    /**
     * Puts the player's point 8 pixels into the sprite at the screen centre, then clamps. spriteX
     * 20 gives 28 - 64 = -36, clamped to 0.
     */
    public void centerCamera() {
        this.viewX = this.player.spriteX + 8 - (screenW >> 1);
        this.viewY = this.player.getDrawY() + 8 - (screenH >> 1);
        this.viewX = this.viewX < 0 ? 0 : this.viewX > this.mapWidth ? this.mapWidth : this.viewX;
        this.viewY = this.viewY < 0 ? 0 : this.viewY > this.mapHeight ? this.mapHeight : this.viewY;
    }

    /**
     * Centres the map camera on the cursor and clamps it to 0..cameraMaxX and 0..cameraMaxY.
     */
    public void clampPan() {
        this.cameraX = this.targetX - (screenW >> 1);
        this.cameraY = this.targetY - (screenH >> 1);
        this.cameraX = this.cameraX < 0 ? 0 : this.cameraX > this.cameraMaxX ? this.cameraMaxX : this.cameraX;
        this.cameraY = this.cameraY < 0 ? 0 : this.cameraY > this.cameraMaxY ? this.cameraMaxY : this.cameraY;
    }

    /**
     * Only sets the target; stepPan moves the camera over later drawn frames.
     */
    public void pushPan(int x, int y) {
        this.cameraMoving = true;
        this.panTargetX = x - (screenW >> 1);
        this.panTargetY = y - (screenH >> 1);
        this.panTargetX = this.panTargetX < 0 ? 0 : this.panTargetX > this.mapWidth ? this.mapWidth : this.panTargetX;
        this.panTargetY = this.panTargetY < 0 ? 0 : this.panTargetY > this.mapHeight ? this.mapHeight : this.panTargetY;
    }

    /**
     * After 20 waiting calls each call moves a quarter of the remaining distance, rounded down by
     * the shift. From 0 toward 100: 25, 43, 57, ... and it stops within 8 pixels without snapping
     * to the target.
     */
    public void stepPan() {
        if (this.panWaitTicks < 20) {
            this.panWaitTicks++;
            return;
        }
        this.viewX += this.panTargetX - this.viewX >> 2;
        this.viewY += this.panTargetY - this.viewY >> 2;
        if (Math.abs(this.viewX - this.panTargetX) < 8 && Math.abs(this.viewY - this.panTargetY) < 8) {
            this.panWaitTicks = 0;
            this.cameraMoving = false;
        }
    }

    /**
     * Record layout: 33 progress bytes, currentNode as one byte, the sound and music flags, then
     * deathCount as an int, 40 bytes in all. loadProgress reads the same order. saveFailed stays
     * true unless the record is written.
     */
    public void saveGame(boolean create) {
        RecordStore store = null;
        try {
            this.saveFailed = true;
            store = RecordStore.openRecordStore("s", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // At least 600 free bytes are required; with less, nothing is written and saveFailed
            // stays true.
            if (store.getSizeAvailable() >= 600) {
                for (int i = 0; i < 33; i++) {
                    out.writeByte(this.stageProgress[i]);
                }
                // write keeps only the low 8 bits of currentNode; loadProgress reads it back
                // unsigned.
                out.write(this.currentNode);
                out.writeBoolean(this.soundOn);
                out.writeBoolean(this.musicOn);
                out.writeInt(deathCount);
                byte[] data = bytes.toByteArray();
                // create adds the first record; otherwise record 1 is overwritten, so it must
                // already exist.
                if (create) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                this.saveFailed = false;
            }
            store.closeRecordStore();
            out.close();
            bytes.close();
        } catch (Exception e) {
            this.saveFailed = true;
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
                // store is null when the open itself failed.
            }
        }
    }

    /**
     * Every node unreached, sound and music on, no deaths, and the record created with create
     * true.
     */
    public void resetProgress() {
        int node = 33;
        while (--node >= 0) {
            this.stageProgress[node] = -1;
        }
        deathCount = 0;
        this.currentNode = 0;
        this.soundOn = true;
        this.musicOn = true;
        this.saveGame(true);
    }

    /**
     * Returns true only when a record exists and reads fully; any error returns false and initGame
     * resets progress.
     */
    public boolean loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("s", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                for (int i = 0; i < 33; i++) {
                    this.stageProgress[i] = in.readByte();
                }
                this.currentNode = in.read();
                // backgroundId is set from the saved node's group.
                this.backgroundId = this.stageIndex();
                this.soundOn = in.readBoolean();
                this.musicOn = in.readBoolean();
                deathCount = in.readInt();
                store.closeRecordStore();
                return true;
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Turns light 0 to level 100, fills the screen and draws the next credit string wrapped to the
     * screen width, then advances creditIndex with wraparound.
     */
    public void drawCredits(Graphics g) {
        DeviceControl.setLights(0, 100);
        g.setColor(3368601);
        g.fillRect(0, 0, screenW, screenH);
        g.setColor(16777198);
        this.drawWrappedText(g, 0, 0, credits[this.creditIndex], screenW);
        this.creditIndex++;
        if (this.creditIndex == credits.length) {
            this.creditIndex = 0;
        }
    }

    /**
     * Greedy wrap: a space adds half the width of 'w' and marks a break, other characters add
     * their width + 1. Text must not be empty, since chars[0] is read before any check.
     */
    public void drawWrappedText(Graphics g, int x, int y, String text, int maxWidth) {
        int line = 0;
        char[] chars = text.toCharArray();
        int pos = 0;
        int breakPos = 0;
        int lineStart = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        boolean done = false;
        boolean flush = false;
        while (!done) {
            char ch = chars[pos];
            if (ch == ' ') {
                lineWidth += font.charWidth('w') >> 1;
                breakPos = pos;
                wordWidth = 0;
            } else {
                int charWidth = font.charWidth(ch) + 1;
                wordWidth += charWidth;
                lineWidth += charWidth;
                if (lineWidth > maxWidth) {
                    flush = true;
                }
            }
            if (pos == chars.length - 1) {
                breakPos = pos + 1;
                flush = true;
                done = true;
            }
            // A full line is drawn up to the last space; with no space since lineStart it breaks
            // at the current character, which starts the next line. After a space break the next
            // line starts after the space with the width of the word in progress.
            if (flush) {
                boolean noBreak = breakPos <= lineStart;
                if (noBreak) {
                    breakPos = pos;
                }
                g.drawString(new String(chars, lineStart, breakPos - lineStart), x, y + line * lineHeight, 20);
                if (noBreak) {
                    lineStart = breakPos;
                    lineWidth = 0;
                } else {
                    lineStart = breakPos + 1;
                    lineWidth = wordWidth;
                }
                flush = false;
                line++;
            }
            pos++;
        }
    }

    /**
     * Decodes the same bytes into a new image drawn with transform 8192.
     */
    public static Image createMirroredImage(byte[] bytes) {
        return createTransformedImage(bytes, 8192);
    }

    /**
     * Width and height are read big-endian 8 bytes past the chunk offset, skipping the chunk's
     * length and type fields.
     */
    private static Image createTransformedImage(byte[] bytes, int transform) {
        // PNG "IHDR" chunk holds width and height
        int offset = findChunk(bytes, 1229472850);
        offset += 8;
        int width = ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16) + ((bytes[offset + 2] & 0xff) << 8)
                + (bytes[offset + 3] & 0xff);
        int height = ((bytes[offset + 4] & 0xff) << 24) + ((bytes[offset + 5] & 0xff) << 16) + ((bytes[offset + 6] & 0xff) << 8)
                + (bytes[offset + 7] & 0xff);
        // For transforms with any bit of 0x15e, a non-square image gets its width and height
        // swapped.
        if ((transform & 0x15e) > 0 && width != height) {
            int swap = width;
            width = height;
            height = swap;
        }
        // The target image starts filled with ARGB 0, then the decoded image is drawn into it with
        // the transform.
        Image image = DirectUtils.createImage(width, height, 0);
        DirectUtils.getDirectGraphics(image.getGraphics()).drawImage(Image.createImage(bytes, 0, bytes.length), 0, 0, 20, transform);
        return image;
    }

    /**
     * Starts after the 8-byte signature and steps over each chunk's 4-byte length, 4-byte type,
     * data and 4-byte CRC. Returns the offset of the matching chunk's length field, or -1 when the
     * bytes end first.
     */
    public static int findChunk(byte[] bytes, int chunkType) {
        int offset = 8;
        boolean found = false;
        do {
            int length = ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16) + ((bytes[offset + 2] & 0xff) << 8)
                    + (bytes[offset + 3] & 0xff);
            if (((bytes[offset + 4] & 0xff) << 24) + ((bytes[offset + 5] & 0xff) << 16) + ((bytes[offset + 6] & 0xff) << 8)
                    + (bytes[offset + 7] & 0xff) == chunkType) {
                found = true;
            } else {
                offset += 8;
                offset += length;
                offset += 4;
            }
        } while (!found && offset < bytes.length);
        if (offset < bytes.length) {
            return offset;
        }
        return -1;
    }

    /**
     * The grid is 65 columns by 94 rows; loadLevel clears and fills it for each level.
     */
    public void loadSpriteSheets() {
        this.collisionGrid = new byte[65][94];
        this.loadGameData();
    }

    /**
     * Reads the level tables and entity images in stream order, then creates every pool. Any error
     * is printed, leaving later fields unset.
     */
    public void loadGameData() {
        try {
            tileWidths = this.readBytes();
            obstacleSizes = this.readBytes();
            obstacleFrameCounts = this.readBytes();
            itemSizes = this.readBytes();
            itemFrameCounts = this.readBytes();
            followOffsetYTable = this.readBytes();
            Sprite.hitboxX = this.readBytes();
            Sprite.hitboxY = this.readBytes();
            Enemy.waveTable = this.readBytes();
            spriteOffsets = this.readBytes();
            this.cloudImage = this.readImage();
            // Only the image build of the surface reads a tile image, so vectorUi changes the
            // stream order here.
            if (!vectorUi) {
                this.cloudTile = this.readImage();
            }
            this.tickLoading();
            this.tileImages = new Image[9];
            for (int i = 0; i < 9; i++) {
                this.tileImages[i] = this.readImage();
            }
            this.tickLoading();
            // Only the first 7 obstacle types and 5 item types get images, sized from their frame
            // counts.
            this.obstacleImages = new Image[7][];
            for (int i = 0; i < 7; i++) {
                byte frames = obstacleFrameCounts[i];
                this.obstacleImages[i] = new Image[frames];
                for (int frame = 0; frame < frames; frame++) {
                    this.obstacleImages[i][frame] = this.readImage();
                }
            }
            this.tickLoading();
            this.itemImages = new Image[5][];
            for (int i = 0; i < 5; i++) {
                byte frames = itemFrameCounts[i];
                this.itemImages[i] = new Image[frames];
                for (int frame = 0; frame < frames; frame++) {
                    this.itemImages[i][frame] = this.readImage();
                }
            }
            this.tickLoading();
            // Monsters 0-5 decoded, 6-11 their mirrored copies, 12-15 read as stored; projectiles
            // use the same pattern with 3 images.
            this.monsterImages = new Image[16];
            for (int i = 0; i < 6; i++) {
                byte[] bytes = this.readBytes();
                this.monsterImages[i] = Image.createImage(bytes, 0, bytes.length);
                this.monsterImages[i + 6] = createMirroredImage(bytes);
            }
            for (int i = 12; i < 16; i++) {
                this.monsterImages[i] = this.readImage();
            }
            this.tickLoading();
            this.hotspotImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                this.hotspotImages[i] = this.readImage();
            }
            this.projectileImages = new Image[6];
            for (int i = 0; i < 3; i++) {
                byte[] bytes = this.readBytes();
                this.projectileImages[i] = Image.createImage(bytes, 0, bytes.length);
                this.projectileImages[i + 3] = createMirroredImage(bytes);
            }
            this.hitImage = this.readImage();
            this.pointsMark = this.readImage();
            this.flagImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                this.flagImages[i] = this.readImage();
            }
            this.tickLoading();
            this.dropImage = this.readImage();
            // All four hotspot rows start free.
            this.hotspotData = new byte[4][3];
            int hotspot = 4;
            while (--hotspot >= 0) {
                this.hotspotData[hotspot][2] = -1;
            }
            this.obstacleList = new Actor[12];
            int obstacle = 12;
            while (--obstacle >= 0) {
                this.obstacleList[obstacle] = new Actor(this);
            }
            this.itemList = new Enemy[32];
            int item = 32;
            while (--item >= 0) {
                this.itemList[item] = new Enemy(this, item);
            }
            this.monsterList = new Sprite[8];
            this.slotLevels = new byte[4];
            // Up to 4 distinct levels are remembered between resetLevelSlots calls.
            this.levelSlots = new ByteStack[4];
            int slot = 4;
            while (--slot >= 0) {
                this.levelSlots[slot] = new ByteStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches the used slots from the last one down; -1 when the level is not among them.
     */
    public int findSlot(byte level) {
        int index = this.slotCount;
        do {
            if (--index < 0) {
                return -1;
            }
        } while (this.slotLevels[index] != level);
        return index;
    }

    /**
     * Returns true when level was seen since the last reset. A new level is appended, so at most
     * 4 distinct levels fit.
     */
    public boolean selectSlot(byte level) {
        int index = this.findSlot(level);
        if (index != -1) {
            this.slotIndex = index;
            return true;
        }
        this.slotLevels[this.slotCount] = level;
        this.slotIndex = this.slotCount;
        this.slotCount++;
        return false;
    }

    /**
     * Forgets all sub-areas and their recorded items; enterMap calls it, so leaving a stage
     * discards that memory.
     */
    public void resetLevelSlots() {
        this.goalOpen = false;
        this.slotCount = 0;
        int slot = 4;
        while (--slot >= 0) {
            this.levelSlots[slot].reset();
        }
    }

    /**
     * True when the box from x,y of the given size touches the view widened by marginX and marginY
     * on each side.
     */
    public boolean overlaps(int x, int y, int width, int height) {
        return x >= viewX - width - marginX && x <= viewX + screenW + marginX && y >= viewY - height - marginY && y <= viewY + screenH + marginY;
    }

    /**
     * Draws tiles, obstacles, items, the drop mark, monsters and hotspots in that order; update
     * lets obstacles and monsters move. stage records how far the pass got so the catch can print
     * it.
     */
    public void drawMap(Graphics g, int left, int top, boolean update) {
        int stage = 0;

        try {
            int tileX = left >> tileShift;
            int tileY = top >> tileShift;
            // 32 / 8 = 4 extra cells left and above the view, so tiles up to 32 pixels whose
            // top-left cell lies off screen are still drawn.
            int marginTilesX = 32 / (1 << tileShift);
            int marginTilesY = 32 / (1 << tileShift);
            int startX = tileX - marginTilesX;
            int startY = tileY - marginTilesY;
            // When the margin is cut at the grid edge, it is reduced by the same amount so the
            // right and bottom extent do not shrink.
            if (startX < 0) {
                marginTilesX += startX;
                startX = 0;
            }

            if (startY < 0) {
                marginTilesY += startY;
                startY = 0;
            }

            for (int row = startY; row <= startY + (screenH >> tileShift) + marginTilesY; ++row) {
                for (int col = startX; col <= startX + (screenW >> tileShift) + marginTilesX; ++col) {
                    byte cell = this.collisionGrid[col][row];
                    // Only a tile's top-left cell carries bit 128; after drawing it the loop skips
                    // the rest of that tile's width, and cells of lower rows are never marked, so
                    // each tile is drawn once.
                    if (cell != -1 && (cell & 128) != 0) {
                        int tile = cell & 127;
                        g.drawImage(this.tileImages[tile], col << tileShift, row << tileShift, 20);
                        col += (tileWidths[tile << 1] >> tileShift) - 1;
                    }
                }
            }

            stage = 1;
            movingPlatformShown = false;
            int index = this.obstacleCount;

            while (--index >= 0) {
                Actor obstacle = this.obstacleList[index];
                if (update) {
                    obstacle.update();
                }

                obstacle.onScreen = this.overlaps(obstacle.x, obstacle.y, obstacleSizes[obstacle.state << 1], obstacleSizes[(obstacle.state << 1) + 1]);
                if (obstacle.onScreen) {
                    if (obstacle.state == 5) {
                        movingPlatformShown = true;
                    }

                    g.drawImage(this.obstacleImages[obstacle.state][obstacle.frame], obstacle.x, obstacle.y, 20);
                }
            }

            stage = 2;
            index = this.itemCount;

            while (--index >= 0) {
                Enemy item = this.itemList[index];
                item.onScreen = this.overlaps(item.x, item.y, itemSizes[item.state << 1], itemSizes[(item.state << 1) + 1]);
                // Items off screen are skipped, except a balloon on its last frame; every other
                // item updates even when update is false.
                if (!item.onScreen && (item.state != 1 || item.frame != itemFrameCounts[1] - 1)) {
                    continue;
                }
                item.update();
                if (item.alive) {
                    g.drawImage(this.itemImages[item.state][item.frame], item.x, item.y, 20);
                }
            }

            stage = 3;
            if (this.player.dropTimer > 0) {
                g.drawImage(this.dropImage, this.player.dropX, this.player.dropY, 20);
                --this.player.dropTimer;
            }

            index = this.monsterCount;

            while (--index >= 0) {
                Sprite monster = this.monsterList[index];
                if (update) {
                    monster.tick();
                }

                if (monster.active && monster.onScreen) {
                    monster.drawn = true;
                    int x = monster.getX();
                    int y = monster.getY();
                    int frame = monster.getFrame();
                    if (frame != -1) {
                        if (monster.kind == 8) {
                            switch (monster.phase) {
                                case 1:
                                    if (monster.facing == 2) {
                                        ++x;
                                        break;
                                    }
                                    --x;
                                    break;
                                case 2:
                                    if (monster.facing == 2) {
                                        ++x;
                                    } else {
                                        --x;
                                    }

                                    ++y;
                                    break;
                                default:
                                    break;
                            }
                        }

                        g.drawImage(this.monsterImages[frame], x + spriteOffsets[frame << 1], y + spriteOffsets[(frame << 1) + 1], 20);
                        if (monster.kind == 11 && monster.attackId != -1) {
                            int effectFrame = monster.getEffectFrame();
                            g.drawImage(this.projectileImages[effectFrame], monster.animX, monster.animY, 20);
                        }
                    }

                    if (monster.hitVisible) {
                        byte offsetX = 0;
                        byte offsetY = 0;
                        if (monster.kind != 8 && monster.kind != 7) {
                            if (frame != -1) {
                                offsetX = Sprite.hitboxX[frame << 1];
                                offsetY = Sprite.hitboxX[(frame << 1) + 1];
                            }
                        } else {
                            offsetX = Sprite.hitboxY[monster.phase << 1];
                            offsetY = Sprite.hitboxY[(monster.phase << 1) + 1];
                        }

                        // A hit shown with no frame while phase is not 0 pauses play.
                        if (frame == -1 && monster.phase != 0) {
                            this.paused = true;
                        }

                        g.drawImage(this.hitImage, x + offsetX, y + offsetY, 20);
                    } else if (monster.hitFlash) {
                        int offsetX = Sprite.hitboxX[frame << 1] + 1;
                        int offsetY = Sprite.hitboxX[(frame << 1) + 1] - 3;
                        g.drawImage(this.pointsMark, x + offsetX, y + offsetY, 20);
                    }

                    if (monster.kind == 6) {
                        g.drawImage(this.flagImages[(monster.animFlag & 4) >> 2], x, y, 20);
                    }
                }
            }

            stage = 4;
            index = 4;

            while (--index >= 0) {
                byte anim = this.hotspotData[index][2];
                // Each step shows image step >> 1, so images 0, 1 and 2 show for two calls each;
                // after step 5 the row is freed.
                if (anim != -1) {
                    g.drawImage(this.hotspotImages[anim >> 1], this.hotspotData[index][0] << tileShift, this.hotspotData[index][1] << tileShift, 20);
                    byte next = (byte) (anim + 1);
                    if (next == 6) {
                        next = -1;
                    }

                    this.hotspotData[index][2] = next;
                }
            }

            stage = 5;
        } catch (Exception e) {
            System.out.println("reached  = " + stage);
            e.printStackTrace();
        }

    }

    /**
     * Takes the highest free row; with all four busy the call does nothing.
     */
    public void setHotspot(byte tileX, byte tileY) {
        int index = 4;

        while (--index >= 0) {
            if (this.hotspotData[index][2] == -1) {
                this.hotspotData[index][0] = tileX;
                this.hotspotData[index][1] = tileY;
                this.hotspotData[index][2] = 0;
                break;
            }
        }

    }

    /**
     * Records itemId in the current area's slot so loadLevel leaves that item out on the next
     * load.
     */
    public void recordItem(byte itemId) {
        this.levelSlots[this.slotIndex].push(itemId);
    }

    /**
     * True when itemId is recorded in the current level's slot.
     */
    public boolean isRecorded(byte itemId) {
        return this.levelSlots[this.slotIndex].contains(itemId);
    }

    public void startQuake(int x, int y) {
        this.quakeActive = true;
        this.quakeX = x;
        this.quakeY = y;
        this.playSound(4, 1);
        this.vibrateMusic();
    }

    /**
     * The surface is drawn at followY relative to the view, shifted per frame by
     * followOffsetYTable, and everything below it is filled; the player's effect sprite rides 6
     * pixels above it when asked.
     */
    public void drawFollower(Graphics g, int left, int top, boolean showPlayer) {
        int surfaceY = this.followY - top + followOffsetYTable[(this.followFrame << 1) + 1];
        g.drawImage(this.cloudImage, followOffsetYTable[this.followFrame << 1], surfaceY, 20);
        if (showPlayer) {
            g.drawImage(this.player.effectSprites[this.player.effectFrame], this.player.spriteX - left, surfaceY - 6, 20);
        }

        if (!vectorUi) {
            for (int rowY = surfaceY + followOffsetY; rowY < screenH; rowY += 16) {
                g.drawImage(this.cloudTile, followOffsetYTable[this.followFrame << 1], rowY, 20);
            }
        } else {
            g.setColor(6710988);
            int fillTop = surfaceY + followOffsetY;
            g.fillRect(0, fillTop, screenW, screenH - fillTop);
        }

        // The frame advances each call through 7 frames, then waits 4 calls before restarting.
        if (this.followPause == 0) {
            ++this.followFrame;
            if (this.followFrame == 7) {
                this.followFrame = 0;
                this.followPause = 4;
            }
        } else {
            --this.followPause;
        }

    }

    /**
     * The last balloon pans the camera to 16 px below the goal and starts sub-state 1.
     */
    public void countBalloon() {
        --this.balloonsLeft;
        if (this.balloonsLeft == 0) {
            this.goalOpen = true;
            this.pushPan(goalX, goalY + 16);
            screenSubState = 1;
        }

    }

    /**
     * Until followingMode is on, it starts once frameCounter passes followDelay (-1 means never).
     * After that, followY moves up 1 px every followRate + 1 calls; once the player is more than
     * CEIL_MARGIN below it, play returns to the map and deathCount rises.
     */
    public void updateFollow() {
        if (this.followingMode) {
            ++this.followTick;
            if (this.followTick > this.followRate) {
                this.followTick = 0;
                this.followY -= followStepY;
                if (this.player.getDrawY() - this.followY > Player.CEIL_MARGIN) {
                    this.startTransition(0);
                    this.countDeath();
                }
            }
        } else if (this.followDelay != -1 && frameCounter > this.followDelay) {
            this.followingMode = true;
            this.player.setBannerFrame(1);
            this.playSound(2, 1);
        }

        // The spring flag is cleared on every call, after this frame's checks.
        this.player.springBounce = false;
    }

    /**
     * Loads a level into the grid and entity pools. When moving between sub-areas (entrance not
     * -1), the slot being left first keeps its follow state, frame count and goalOpen flag, so a
     * revisit resumes them.
     */
    public void loadLevel(int level, int entrance) {
        DataInputStream in = null;
        try {
            if (entrance != -1) {
                this.levelSlots[this.slotIndex].following = this.followingMode;
                this.levelSlots[this.slotIndex].followY = this.followY;
                this.levelSlots[this.slotIndex].goalOpen = this.goalOpen;
                this.levelSlots[this.slotIndex].frameCount = frameCounter;
            }

            frameCounter = 0;
            boolean revisit = this.selectSlot((byte) level);
            String file = "/d";
            // Stages 0-10 come from /d, 11-22 from /e, 23-34 from /f and 35 on from /g, each
            // numbered from 0 within its file: stage 25 is level 2 of /f.
            if (this.currentStage >= 11 && this.currentStage < 23) {
                file = "/e";
                level -= 11;
            } else if (this.currentStage >= 23 && this.currentStage < 35) {
                file = "/f";
                level -= 23;
            }

            if (this.currentStage >= 35) {
                file = "/g";
                level -= 35;
            }

            in = new DataInputStream(this.getClass().getResourceAsStream(file));

            // each level consists of five length-prefixed sections
            for (int skipped = 0; skipped < level; ++skipped) {
                int section = 5;

                while (--section >= 0) {
                    in.skipBytes(in.readInt());
                }
            }

            int tileLength = in.readInt();
            byte[] tileData = new byte[tileLength];
            in.readFully(tileData, 0, tileLength);
            this.followingMode = false;
            this.obstacleCount = 0;
            this.itemCount = 0;
            this.monsterCount = 0;
            this.spareFI = 0;
            this.balloonsLeft = 0;
            this.mapWidth = 0;
            this.mapHeight = 0;

            // Every cell is cleared to -1 before the new tiles are placed.
            int col = 65;
            while (--col >= 0) {
                int row = 94;
                while (--row >= 0) {
                    this.collisionGrid[col][row] = -1;
                }
            }

            byte maxRow = 0;
            int pos = 0;

            // Records are (tile, count) followed by count (x, y) cell pairs; each placement fills
            // every covered cell and then marks its top-left cell with bit 128.
            while (pos < tileLength) {
                byte tile = tileData[pos++];
                int count = tileData[pos++];

                while (--count >= 0) {
                    byte tileX = tileData[pos++];
                    byte tileY = tileData[pos++];

                    for (int cellX = tileX; cellX < tileX + (tileWidths[tile << 1] >> tileShift); ++cellX) {
                        for (int cellY = tileY; cellY < tileY + (tileWidths[(tile << 1) + 1] >> tileShift); ++cellY) {
                            this.collisionGrid[cellX][cellY] = tile;
                        }
                    }

                    this.collisionGrid[tileX][tileY] = (byte) (tile | 128);
                    int right = (tileX << tileShift) + tileWidths[tile << 1];
                    if (right > this.mapWidth) {
                        this.mapWidth = right;
                    }

                    if (tileY > maxRow) {
                        maxRow = tileY;
                    }
                }
            }

            // Height is two cells below the lowest tile row: row 20 gives (20 + 2) << 3 = 176.
            this.mapHeight = maxRow + 2 << tileShift;
            this.levelWidth = this.mapWidth;
            this.levelHeight = this.mapHeight;

            int obstacleLength = in.readInt();
            byte[] obstacleData = new byte[obstacleLength];
            in.readFully(obstacleData, 0, obstacleLength);
            pos = 0;

            // Obstacles are stored as (type, count, cell pairs); type 1 keeps its start position
            // in phase and facing.
            while (pos < obstacleLength) {
                byte type = obstacleData[pos++];
                int count = obstacleData[pos++];

                while (--count >= 0) {
                    int x = obstacleData[pos++] << tileShift;
                    int y = obstacleData[pos++] << tileShift;
                    this.obstacleList[this.obstacleCount].state = type;
                    this.obstacleList[this.obstacleCount].x = x;
                    this.obstacleList[this.obstacleCount].y = y;
                    this.obstacleList[this.obstacleCount].phase = 0;
                    this.obstacleList[this.obstacleCount].frame = 0;
                    this.obstacleList[this.obstacleCount].onGround = 0;
                    if (type == 1) {
                        this.obstacleList[this.obstacleCount].phase = x;
                        this.obstacleList[this.obstacleCount].facing = y;
                    }

                    ++this.obstacleCount;
                }
            }

            int monsterLength = in.readInt();
            byte[] monsterData = new byte[monsterLength];
            in.readFully(monsterData, 0, monsterLength);
            pos = 0;

            // Monster type sets flags: 0 disabled and not collidable, 2 moving, 3 hit shown, 4
            // moving and hit shown, 5 hit flash, 6 moving and hit flash; others keep the defaults.
            while (pos < monsterLength) {
                byte type = monsterData[pos++];
                int count = monsterData[pos++];

                while (--count >= 0) {
                    int x = monsterData[pos++] << tileShift;
                    int y = monsterData[pos++] << tileShift;
                    this.monsterList[this.monsterCount].enabled = true;
                    this.monsterList[this.monsterCount].moving = false;
                    this.monsterList[this.monsterCount].collidable = true;
                    this.monsterList[this.monsterCount].hitVisible = false;
                    this.monsterList[this.monsterCount].hitFlash = false;
                    switch (type) {
                        case 0:
                            this.monsterList[this.monsterCount].enabled = false;
                            this.monsterList[this.monsterCount].collidable = false;
                            break;
                        case 2:
                            this.monsterList[this.monsterCount].moving = true;
                            break;
                        case 3:
                            this.monsterList[this.monsterCount].hitVisible = true;
                            break;
                        case 4:
                            this.monsterList[this.monsterCount].moving = true;
                            this.monsterList[this.monsterCount].hitVisible = true;
                            break;
                        case 5:
                            this.monsterList[this.monsterCount].hitFlash = true;
                            break;
                        case 6:
                            this.monsterList[this.monsterCount].moving = true;
                            this.monsterList[this.monsterCount].hitFlash = true;
                            break;
                        default:
                            break;
                    }

                    this.monsterList[this.monsterCount].setPosition(x, y);
                    ++this.monsterCount;
                }
            }

            int itemLength = in.readInt();
            byte[] itemData = new byte[itemLength];
            in.readFully(itemData, 0, itemLength);
            byte collected = 0;
            pos = 0;

            while (pos < itemLength) {
                // Item types are stored one higher than used.
                int type = itemData[pos++] - 1;
                int count = itemData[pos++];

                while (--count >= 0) {
                    int x = itemData[pos++] << tileShift;
                    int y = itemData[pos++] << tileShift;
                    this.itemList[this.itemCount].state = type;
                    this.itemList[this.itemCount].x = x;
                    this.itemList[this.itemCount].y = y;
                    this.itemList[this.itemCount].frame = 0;
                    this.itemList[this.itemCount].timer = 0;
                    this.itemList[this.itemCount].alive = true;
                    if (type == 0) {
                        // On a revisit of a slot whose goalOpen was set, the type 0 item starts on
                        // frame 1.
                        if (revisit && this.levelSlots[this.slotIndex].goalOpen) {
                            this.itemList[this.itemCount].frame = 1;
                        }

                        this.goalX = x + 1;
                        this.goalY = y;
                        this.goalIndex = this.itemCount;
                    }

                    if (type == 3) {
                        this.itemList[this.itemCount].timer = 2;
                    }

                    if (type == 2) {
                        // movingRight is set when blockCollision finds nothing at x just under the
                        // item's bottom edge.
                        this.itemList[this.itemCount].movingRight = this.blockCollision(x, y + itemSizes[(type << 1) + 1], 1, 1) == -1;
                        // Item ids count every item in file order, including those already
                        // collected, so ids stay the same between loads. If balloon 0 was recorded
                        // it is skipped and the next balloon still gets id 1 although it takes
                        // pool entry 0.
                        if (!this.isRecorded((byte) (this.itemCount + collected))) {
                            this.itemList[this.itemCount].itemId = this.itemCount + collected;
                            ++this.itemCount;
                            continue;
                        }
                        ++collected;
                        continue;
                    }

                    if (type == 1) {
                        if (!this.isRecorded((byte) (this.itemCount + collected))) {
                            this.itemList[this.itemCount].movingRight = false;
                            this.itemList[this.itemCount].itemId = this.itemCount + collected;
                            ++this.itemCount;
                            // Type 1 items not yet recorded count toward balloonsLeft.
                            ++this.balloonsLeft;
                            continue;
                        }
                        ++collected;
                        continue;
                    }

                    ++this.itemCount;
                }
            }

            int triggerLength = in.readInt();
            byte[] triggerData = new byte[triggerLength];
            in.readFully(triggerData, 0, triggerLength);
            in.close();
            int exitIndex = 0;
            pos = 0;

            while (pos < triggerLength) {
                // Each trigger carries two parameters after its cell pair; stored type 0 (here -1)
                // is the start point, and stored type 5 (here 4) an exit.
                int type = triggerData[pos++] - 1;
                int count = triggerData[pos++];

                while (--count >= 0) {
                    int x = triggerData[pos++] << tileShift;
                    int y = triggerData[pos++] << tileShift;
                    byte firstParam = triggerData[pos++];
                    byte secondParam = triggerData[pos++];
                    switch (type) {
                        case -1:
                            if (entrance == -1) {
                                this.spawnX = x;
                                this.spawnY = y;
                            }

                            // The parameter is multiplied by 1000 and shifted right 5: 3 gives
                            // 3000 >> 5 = 93. -1 skips the multiply and stays -1 after the shift,
                            // meaning never.
                            this.followDelay = firstParam;
                            if (this.followDelay != -1) {
                                this.followDelay *= 1000;
                            }

                            this.followDelay >>= 5;
                            this.followRate = secondParam;
                            continue;
                        case 4:
                            // Exits are numbered in file order; the one matching entrance places
                            // the spawn 8 pixels inside it.
                            if (entrance == exitIndex) {
                                this.spawnX = x + 8;
                                this.spawnY = y + 8;
                            }

                            ++exitIndex;
                            this.itemList[this.itemCount].state = type;
                            this.itemList[this.itemCount].x = x;
                            this.itemList[this.itemCount].y = y;
                            this.itemList[this.itemCount].frame = 0;
                            this.itemList[this.itemCount].alive = true;
                            this.itemList[this.itemCount].value = firstParam;
                            this.itemList[this.itemCount].timer = secondParam;
                            ++this.itemCount;
                            continue;
                        default:
                            continue;
                    }
                }
            }

            this.followY = this.levelHeight;
            // A revisited area resumes its surface state and frame count instead of starting
            // fresh.
            if (revisit) {
                this.followingMode = this.levelSlots[this.slotIndex].following;
                this.followY = this.levelSlots[this.slotIndex].followY;
                frameCounter = this.levelSlots[this.slotIndex].frameCount;
            }

            // From here mapWidth and mapHeight are the largest camera position, not the level
            // size.
            this.mapWidth -= screenW;
            this.mapHeight -= screenH;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                in.close();
            } catch (Exception ignored) {
                // in is null when the error came before the file was opened.
            }
        }

    }

    /**
     * Finds the last obstacle in the list whose box contains x,y (edges included); type 4 counts
     * as 16 pixels tall. mode 0 also applies the obstacle's effect on the player; -1 means no
     * obstacle.
     */
    public int checkObstacle(int x, int y, int direction, int mode) {
        int index = this.obstacleCount;

        Actor obstacle;
        int right;
        int bottom;
        do {
            if (--index < 0) {
                return -1;
            }

            obstacle = this.obstacleList[index];
            right = obstacle.x + obstacleSizes[obstacle.state << 1];
            if (obstacle.state == 4) {
                bottom = obstacle.y + (tileSize << 1);
            } else {
                bottom = obstacle.y + obstacleSizes[(obstacle.state << 1) + 1];
            }
        } while (x < obstacle.x || x > right || y < obstacle.y || y > bottom);

        switch (obstacle.state) {
            case 0:
                if (direction == 1 && mode == 0 && this.player.jumpState == 4) {
                    this.player.jumpState = 0;
                    this.player.animFrame = 1;
                    this.player.mode = 0;
                }
                break;
            case 1:
                // A falling platform counts contacts; from the second one it speeds up by 1 per
                // contact up to 5 and moves down by that speed, with a sound whenever its y is a
                // multiple of 4.
                if (direction == 1 && mode == 0) {
                    this.player.onFallingPlatform = true;
                    obstacle.hit = true;
                    ++obstacle.onGround;
                    if (obstacle.onGround > 1) {
                        obstacle.velocityY += platformAccel;
                        if (obstacle.velocityY > platformMaxSpeed) {
                            obstacle.velocityY = platformMaxSpeed;
                        }

                        obstacle.y += obstacle.velocityY;
                        if (obstacle.y % 4 == 0) {
                            this.playSound(4, 1);
                        }
                    }
                }
                break;
            case 2:
                if (obstacle.frame == 0 && mode == 0 && direction == 1 && obstacle.phase != 1) {
                    obstacle.phase = 1;
                    this.playSound(1, 1);
                }
                break;
            case 4:
                if (direction == 1 && mode == 0) {
                    obstacle.phase = 1;
                }
                break;
            case 5:
                if (mode == 0) {
                    if (direction == 1) {
                        obstacle.facing = 1;
                    } else if (direction != 0) {
                        this.player.takeDamage(-8);
                    }
                }
                break;
            case 6:
                if (mode == 0 && direction == 0) {
                    this.player.takeDamage(-4);
                    this.player.subPixelY += tileSize << 3;
                }
                break;
            default:
                break;
        }

        // For direction 1 the result is the depth below the obstacle's top; in mode 0 a depth over
        // 8 pixels lifts the player by that depth in sub-pixel units (times 8). Other directions
        // return the distance to the bottom.
        if (direction == 1) {
            int depth = y - obstacle.y;
            if (mode == 0 && depth > tileSize) {
                this.player.subPixelY -= depth << 3;
            }

            return depth;
        } else {
            return bottom - y;
        }
    }


    /**
     * Checks the grid cell at x,y: an empty cell falls back to the obstacles, except mode 3, which
     * returns -1 for any empty cell.
     */
    public int blockCollision(int x, int y, int direction, int mode) {
        int col = x >> tileShift;
        int row = y >> tileShift;
        if (this.collisionGrid[col][row] == -1) {
            if (mode == 3) {
                return -1;
            } else {
                return this.checkObstacle(x, y, direction, mode);
            }
        } else {
            // For direction 1 in a solid cell: with an empty cell two rows up it returns 8, a
            // one-cell step; with two solid cells above it returns 16, after letting a mode 0
            // obstacle hit win; otherwise the depth into the cell, so y 29 gives 5.
            if (direction == 1) {
                if (this.collisionGrid[col][row - 1] != -1) {
                    if (this.collisionGrid[col][row - 2] == -1) {
                        return tileSize;
                    }

                    if (mode == 0) {
                        int hit = this.checkObstacle(x, y, direction, mode);
                        if (hit != -1) {
                            return hit;
                        }
                    }

                    return tileSize << 1;
                }

                return y % tileSize;
            }

            // Other directions get the distance to the cell's bottom edge: y 29 gives 8 - 5 = 3.
            return tileSize - y % tileSize;
        }
    }

}
