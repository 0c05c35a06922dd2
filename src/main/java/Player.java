import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Player character — physics, input, animation, and collision. */
public class Player {

    // ======== Animation & State ========

    // Current animation state (drives sprite selection)
    public int jumpState, animFrame, effectFrame;

    public int mode;                // movement/animation state
    public int facing;              // facing direction (2 or 3)
    public int pendingDir;          // direction of the current run, -1 if none
    private int idleWait;           // frames to wait before the next step
    private int inputHold;          // frames before friction is applied
    public int tickCounter;         // multi-purpose tick counter
    private int spriteTimer;        // delay before alternating jump states
    private int landingTicks;       // ticks spent in the landing state
    private int effectTimer;        // effect sprite frame timer
    private int airTime;            // hang frames before gravity applies
    public int drainTimer;          // ticks between energy drains
    public int emptyTimer;          // ticks at zero energy before a forced stomp

    // ======== Animation Behavior Constants ========

    /** Enables the alternate idle animation. */
    public static final boolean HAS_IDLE_ANIMATION = false;
    /** Gravity added to vertical velocity per frame. */
    public static final int GRAVITY = 7;

    // ======== Player State ========

    // Movement constraints (sub-pixel units, ×8)
    public static final int MAX_SPEED_X = 40;
    public static final int MAX_SPEED_AIR = 7;  // speed cap while jumping or bouncing
    public static final int ACCEL_GROUND = 6;
    public static final int ACCEL_AIR = 2;
    public static final int FRICTION_SHIFT = 2;
    public static final int JUMP_SPEED_SHIFT = 3;
    public static final int JUMP_BOOST_SHIFT = 1;
    public static final int MAX_FALL_SPEED = 64;
    public static final int WALL_BOUNCE_DIST = MAX_SPEED_X;

    // Sprite draw offsets
    public static final int DRAW_OFFSET_X = 9;
    public static final int DRAW_OFFSET_Y = 23;
    public static final int BODY_OFFSET_X = 8;

    // Timing
    public int dropTimer = 0;
    public int winCount;
    public int drawOffsetX, drawOffsetY;

    // Position
    public int subPixelX, subPixelY, velX, velY;
    public int minX, minY, maxX, maxY;

    // Collision state
    public boolean landed, bouncing, jumpHeld, moving, fellOff;
    public boolean springBounce, dying, blinkPhase, stomping;
    public boolean effectVisible, invulnerable, wasFalling;
    public boolean onFallingPlatform;

    // Scroll slide state
    public int slideDist;

    public int diggingFrame;

    public int winFrame;
    public int hudBlink;

    // Misc
    public int feetX, feetY, spriteX, spriteY, lastVelX;
    public int deathTimer, hitCount, flickerTimer;
    public int dropX, dropY;


    // Sprite images
    public Image[] bodySprites, playerSprites, effectSprites;
    // Body sprite offsets: even index = X, odd index = Y
    public byte[] bodyOffsets;
    // Ceiling probe height per jumpState
    public byte[] stateHeights;
    // Energy (0-32)
    public int energy;

    // ======== Constructor ========

    private GameScreen game;

    public Player(GameScreen game, Image[] sprites, Image[] bodySprites, Image[] effectSprites) {
        this.game = game;
        this.playerSprites = sprites;
        this.bodySprites = bodySprites;
        this.effectSprites = effectSprites;
    }

    // ======== Physics & Animation ========

    /** Render player using sprite blitting. */
    public void draw(Graphics g, int camX, int camY) {
        try {
            int pixelX = getPixelX();
            int pixelY = getPixelY() + drawOffsetY;
            boolean show = true;
            // Flicker counts down only while screenSubState is 0; the sprite shows on odd counts,
            // so it blinks every frame.
            if (flickerTimer > 0 && GameScreen.screenSubState == 0) {
                flickerTimer--;
                show = (flickerTimer % 2 != 0);
            }
            int dx = getDrawX();
            int dy = getDrawY();
            // Save actual draw position
            game.playerDrawX = dx;
            game.playerDrawY = dy;

            if (show) {
                int bodyIdx = getBodyFrame();
                try {
                    g.drawImage(playerSprites[getSpriteIndex()], pixelX, pixelY, Graphics.TOP | Graphics.LEFT);

                    if (bodyIdx != -1) {
                        g.drawImage(bodySprites[bodyIdx],
                            dx + bodyOffsets[bodyIdx * 2],
                            dy + drawOffsetX + bodyOffsets[bodyIdx * 2 + 1], Graphics.TOP | Graphics.LEFT);
                        // Keeps the stored draw position on the body sprite's actual top edge.
                        game.playerDrawY += bodyOffsets[bodyIdx * 2 + 1];
                    }
                } catch (Exception ex) { ex.printStackTrace(); }
            }
            // Speech bubble overlays on player
            if (bannerTimer > 0) {
                bannerTimer--;
                game.drawBubble(g, facing, dx, dy, SPEECH_W, SPEECH_H, game.levelWidth,
                    SPRITE_W, SPRITE_H, bannerFrame, -1);
            }
            if (effectVisible) {
                g.drawImage(effectSprites[effectFrame], pixelX - 1, pixelY - 2, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public int getBodyFrame() {
        // This has side effects: each call steps deathTimer and blinkPhase, so call it once per
        // rendered frame. Body frames 10 and 11 alternate for 11 calls, then 25 frames of flicker
        // follow.
        if (dying && GameScreen.screenSubState == 0) {
            deathTimer--;
            if (deathTimer < 0) { dying = false; flickerTimer = 25; }
            blinkPhase = !blinkPhase;
            return blinkPhase ? 10 : 11;
        }
        if (HAS_IDLE_ANIMATION && jumpState == 0) {
            if (++idleAnimTick > 10) idleAnimTick = 0;
            if (idleAnimTick > 6) return facing == 3 ? 19 : 20;
            return facing == 3 ? 0 : 5;
        }
        // Left-facing frames sit 5 slots after the right-facing ones; modes 5, 7 and 8 pick
        // direction through jumpState itself (12 or 13 in startAttack).
        if (facing != 3 && mode != 7 && mode != 8 && mode != 5)
            return jumpState + 5;
        return jumpState;
    }

    /** Reset energy/slide/hits for new game or new floor. */
    public void resetCounters() {
        hitCount = 0; energy = 0; slideDist = 0;
    }

    /** Place player at grid tile (tx, ty) and reset movement state. */
    public void spawnAt(int tx, int ty) {
        // Positions are stored ×8: tile 5 becomes 40.
        subPixelX = tx << 3; subPixelY = ty << 3;
        animFrame = 1; jumpState = 0;
        if (HAS_IDLE_ANIMATION) spriteTimer = 8;
        mode = 0; facing = 3; pendingDir = -1;
        tickCounter = 1; velX = 0; velY = 0; dropTimer = 0;
        minY = (GameScreen.edgeMargin * 3) << 3; minX = GameScreen.edgeMargin << 3;
        maxX = ((game.levelWidth - GameScreen.edgeMargin) << 3);
        maxY = ((game.levelHeight - GameScreen.edgeMargin) << 3);
        effectVisible = false; moving = true; airTime = 0; landed = false;
        stomping = false; idleWait = 0; hudBlink = 0; flickerTimer = 0;
    }

    /** Decrement jump hold timer; enter falling when it expires. */
    public void tickJumpWindow() {
        if (jumpState == 0 || jumpState == 4 || mode == 5) return;
        jumpState--;
        // Running out of rise without jumpHeld or bouncing starts a fall that hangs 5 frames with
        // zero vertical speed before gravity returns.
        if (jumpState == 0 && !jumpHeld && !bouncing) {
            mode = 2;
            jumpHeld = true;
            airTime = 5;
            velY = 0;
        }
        landed = false;
    }

    /** Start a stomp/bounce. */
    public void startStomp() {
        jumpState = 4; landed = false; stomping = true; game.playSound(5,1);
    }

    /** Handle a jump press: raise jumpState and start rising. */
    public void advanceStep() {
        if (dying || landed || stomping || mode == 5) return;

        // A zero delta changes nothing after the clamp; it only refreshes the HUD.
        if (energy == 0) adjustEnergy(0);
        // Together with idleWait = 1 below, every other call is swallowed, so a held key advances
        // at most every second call.
        if (idleWait > 0) { idleWait--; return; }

        game.playSound(7, 1);
        bouncing = false; jumpHeld = false; moving = true;
        animFrame = 2;

        // Step cycle: 4 goes to 1, 0 to 1, and 1 skips to 3 with landed set, which blocks further
        // steps until tickJumpWindow clears it; 3 would wrap back to 2.
        if (jumpState == 4) { jumpState = 1; }
        else {
            if (jumpState == 0) wasFalling = true;
            jumpState++;
            if (jumpState == 2) {
                jumpState = 3; spriteTimer = 4; landed = true;
            }
            if (jumpState > 3) jumpState = 2;
        }

        idleWait = 1;
    }

    /** Sprite index for the current animation frame and facing. */
    public int getSpriteIndex() {
        if (facing == 3) return animFrame;
        else return animFrame + 5;
    }

    /** Start attack animation. */
    public void startAttack() {
        if (mode != 0 || velY < 0 || dying) return;
        winFrame = 0;
        mode = 7;
        if (facing == 3) { jumpState = 12; }
        else { jumpState = 13; }
        game.playSound(8, 1);
    }

    /** Take damage; after more than three hits the player is defeated. */
    public void takeDamage(int energyPenalty) {
        if (mode == 5) return;
        // Damage is ignored while the death blink runs and during the flicker that follows.
        if (!dying && flickerTimer <= 0) {
            if (mode == 8) { mode = 0; jumpState = 0; }
            game.playSound(10, 1);
            game.refreshSprite();
            hitCount++;
            // The fourth hit starts mode 5; hitCount stays at 3.
            if (hitCount > 3) {
                drawOffsetY = -1; animFrame = 4;
                jumpState = 10; hitCount = 3;
                mode = 5;
                game.startSlide(); dying = false;
                return;
            }
            dying = true; deathTimer = 10; adjustEnergy(energyPenalty);
        }
    }

    /** Decay horizontal velocity when no buttons are held. */
    public void decayVelocity() {
        velX >>= FRICTION_SHIFT;
        // MAX_SPEED_X * 9 / 40 is 9. A velX of 40 shifts to 10 and is kept, then to 2 and is
        // zeroed; -40 goes to -10, then -3 (the shift rounds down) and is zeroed.
        if (Math.abs(velX) < MAX_SPEED_X * 9 / 40) {
            velX = 0; animFrame = 1; pendingDir = -1;
        }
    }

    /** Integrate velocity, clamp to bounds, run collision. */
    public void updatePhysics(boolean onTitle) {
        game.pushBlocked = false;
        subPixelX += velX; subPixelY += velY; lastVelX = velX;
        if (!onTitle) {
            // Clamp X
            if (subPixelX < minX) { subPixelX = minX; velX = 0; animFrame = 1; }
            else if (subPixelX > maxX) { subPixelX = maxX; velX = 0; animFrame = 1; }
            // Clamp Y
            minY = stateHeights[jumpState] << 3;
            if (subPixelY < minY) { subPixelY = minY; velY = 0; }
            else if (subPixelY > maxY) { subPixelY = maxY; velY = 0; }
        }
        spriteX = getPixelX(); spriteY = getPixelY();

        if (mode != 5) {
            // Apply friction when no movement key held
            if (inputHold > 0) { inputHold--; }
            else if (velX != 0) { decayVelocity(); }

            // Landing state timeout
            if (mode == 4) {
                landingTicks++;
                // The landing state lasts 17 ticks.
                if (landingTicks > 16) { landingTicks = 0; mode = 0; }
            }
            // Attack started: switch to attack animation
            if (mode == 7) { mode = 8; game.refreshSprite(); }

            // Vertical state machine
            if (mode != 6 && jumpState > 0 && jumpState < 4) {
                // Energy drains every 31 ticks while rising: 1 point in state 1, 2 points in
                // states 2 and 3.
                drainTimer++; if (drainTimer > 30) { drainTimer = 0; adjustEnergy(-((jumpState >> 1) + 1)); }
                // After 6 ticks at zero energy a stomp is forced, which ends the rise because
                // jumpState becomes 4.
                if (energy == 0) { emptyTimer++; if (emptyTimer > 5) { emptyTimer = 0; startStomp(); } }
                // Upward push scales with jumpState: state 3 subtracts 6 per frame up to a cap of
                // -24.
                velY -= jumpState << JUMP_BOOST_SHIFT;
                int maxUp = -(jumpState << JUMP_SPEED_SHIFT);
                if (velY < maxUp) velY = maxUp;
                mode = 1;
            } else if (airTime > 0) {
                airTime--; bouncing = false;
            } else if (!onTitle) {
                velY += GRAVITY;
                // Holding at the start of a fall turns it into a bounce and drops horizontal
                // speed.
                if (jumpHeld) { bouncing = true; jumpHeld = false; velX = 0; }
                if (velY > MAX_FALL_SPEED) { velY = MAX_FALL_SPEED; jumpState = 4; }
            }

            if (!onTitle) {
                if (game.followingMode) applyScrollPush();
                resolveTileCollision();
            }
            // Grid positions
            game.playerGridX = subPixelX >> (3 + GameScreen.tileShift);
            game.playerGridY = subPixelY >> (3 + GameScreen.tileShift);
        }

        updateAnimation();

        // Drawing offsets
        drawOffsetX = 0; drawOffsetY = 0;
        if (mode == 4) {
            drawOffsetX = HIT_FLASH_STEPS + 1; drawOffsetY = HIT_FLASH_STEPS;
        } else if (animFrame == 0 || animFrame == 4) {
            drawOffsetX = 1;
        }
    }


// ======== Collision Resolution ========

    // Hitbox offsets
    public static final int HITBOX_W   = 16;
    public static final int HITBOX_H_OFFSET = 8;
    public static final int CEIL_MARGIN = 4;
    public static final int STOMP_BOUNCE_DIST = 4;      // downward push on a stomp landing (pixels)
    public static final int STOMP_RECOIL = -20;         // recoil speed after a stomp landing (neg=up)
    public static final int BOUNCE_SPEED = -95;         // vertical speed while springBounce is set

    public static final int WALL_PROBE_X     = 2;  // wall probe offset when moving left
    public static final int WALL_PROBE_X_FWD = 12; // wall probe offset when moving right
    public static final int LEDGE_OFFSET = 10;     // margin below the scroll limit
    public static final int SLIDE_STEP = 6;        // slideDist growth per scroll push

    public static final int LAND_WINDOW = 17;

    public static final int HIT_FLASH_STEPS = 2;

    public static final int SPRITE_W = 16; // player sprite width (px)
    public static final int SPRITE_H = 16; // player sprite height (px)
    public static final int imageCount = 20;
    public static final int halfWidth = 4;
    public static final int halfHeight = 4;

    /** Tile collision: snap player to grid, check walls and floors. */
    public void resolveTileCollision() {
        feetX = subPixelX >> 3; feetY = subPixelY >> 3;
        game.feetX = feetX; game.feetY = feetY;

        if (facing == 3 && velX > 0) { // moving right
            // The probe sits half a hitbox (8) ahead and 8 + 4 = 12 above the feet.
            if (game.blockCollision(feetX + (HITBOX_W >> 1), feetY - (HITBOX_H_OFFSET + (SPRITE_H>>2)), 3, 3) != -1) {
                subPixelX -= HITBOX_W >> 1;
                velX = 0;
            }
        } else if (facing == 2 && velX < 0) { // moving left
            if (game.blockCollision(feetX - (HITBOX_W >> 1), feetY - (HITBOX_H_OFFSET + (SPRITE_H>>2)), 2, 3) != -1) {
                subPixelX += HITBOX_W >> 1;
                velX = 0;
            }
        }

        // wasFalling is set when a step starts from jumpState 0, so that first pass still runs the
        // floor check below, which clears the flag.
        if (velY < 0 && !wasFalling) { // rising
            if (velX != 0) {
                int probeX = WALL_PROBE_X; if (velX > 0) probeX = WALL_PROBE_X_FWD;
                if (game.blockCollision(spriteX + probeX, spriteY, facing, 0) != -1) {
                    // WALL_BOUNCE_DIST is 40 sub-pixels, so a wall hit moves the player 5 pixels
                    // away from it.
                    if (lastVelX < 0) { subPixelX += WALL_BOUNCE_DIST; } // was moving left → push right
                    else if (lastVelX > 0) { subPixelX -= WALL_BOUNCE_DIST; } // was moving right → push left
                    else if (facing == 2) { subPixelX += WALL_BOUNCE_DIST; }
                    else { subPixelX -= WALL_BOUNCE_DIST; }

                    velX = 0;
                }
            }
            // ceiling probe: height above feet depends on jumpState
            int depth = game.blockCollision(feetX, feetY - stateHeights[jumpState], 0, 0);
            if (depth != -1) {
                // deep ceiling hit while running: push back
                if (pendingDir != -1 && depth > 4) {
                    // A deep ceiling hit during a run undoes twice this frame's horizontal move.
                    subPixelX -= velX << 1;
                    velX = 0;
                }
                int floor = game.blockCollision(feetX, feetY, 1, 0);
                // The ceiling pushes down only when nothing is underfoot, so the player is not
                // driven into the floor.
                if (floor == -1) {
                    subPixelY += depth << 3;
                }
                velY = 0;
            }
        } else { // falling or standing
            wasFalling = false;
            if (game.movingPlatformShown) {
                int probeX = WALL_PROBE_X; if (facing == 3) probeX = WALL_PROBE_X_FWD;
                game.blockCollision(spriteX + probeX, spriteY, facing, 0);
            }
            int depth = game.blockCollision(feetX, feetY, 1, 0);

            if (springBounce) { velY = BOUNCE_SPEED; }
            else if (depth != -1) {
                if (mode == 3) { jumpState = 0; if (HAS_IDLE_ANIMATION) spriteTimer = 8; animFrame = 1; slideDist = 0; mode = 0; }
                // Overlap deeper than edgeMargin counts as a wall, not a floor: the player is
                // pushed back horizontally instead of lifted.
                if (depth > GameScreen.edgeMargin) {
                    if (lastVelX < 0) { subPixelX += WALL_BOUNCE_DIST; } // was moving left → push right
                    else if (lastVelX > 0) { subPixelX -= WALL_BOUNCE_DIST; } // was moving right → push left
                    velX = 0;
                } else {
                    if (mode == 2 || jumpState == 4) {
                        jumpState = 0; if (HAS_IDLE_ANIMATION) spriteTimer = 8; animFrame = 1;
                        if (stomping) setBannerFrame(0);
                        mode = 0;
                    }
                    // Only a landing faster than half MAX_FALL_SPEED (32) while bouncing starts a
                    // quake; anything slower just stops.
                    if (velY > MAX_FALL_SPEED >> 1) {
                        if (bouncing) {
                            game.startQuake(feetX, feetY); effectFrame = 3; effectVisible = true; fellOff = false;
                            animFrame = 4; mode = 4;
                            subPixelY += STOMP_BOUNCE_DIST << 3; velY = STOMP_RECOIL;
                        } else { velY = 0; }
                    } else { velY = 0; }
                    // Lifts the feet out of the floor by the overlap depth, converted to
                    // sub-pixels.
                    bouncing = false; stomping = false; subPixelY -= depth << 3;
                }
            } else if (mode != 8 && mode != 5) { mode = 2; }
        }
    }

    /** Push the player up when below the scroll limit. */
    public void applyScrollPush() {
        // The + binds before <<, so this is (followY + LEDGE_OFFSET) << 3 in sub-pixels;
        // followY = 20 gives (20 + 10) << 3 = 240.
        int pushY = game.followY + LEDGE_OFFSET << 3;
        // Each push raises the threshold by slideDist, which grows by SLIDE_STEP and resets on
        // landing from mode 3 or in resetCounters, so repeated pushes need the player ever lower.
        if (subPixelY - slideDist > pushY) {
            // The lift is half the sub-pixel depth below pushY, ignoring slideDist, and is capped
            // at -18 on the next line.
            velY -= (subPixelY - pushY) >> 1;
            if (velY < -18) velY = -18;
            bouncing = false; slideDist += SLIDE_STEP;
            mode = 3;
            if (jumpState < 1 || jumpState > 4) jumpState = 4;
            landed = false;
            // Shows the fall effect once per run; moving is set again by a step or a spawn.
            if (moving && !effectVisible) { fellOff = true; moving = false; effectVisible = true; effectFrame = 0;
                effectTimer = 0; game.playSound(9, 1); }
        }
    }

    /** Step animation state machine for the current mode. */
    public void updateAnimation() {
        switch (mode) {
            case 0:
                if (velX == 0) animFrame = 1;
                else {
                    // At exactly full speed the walk frame toggles every 2 ticks, otherwise every
                    // 3.
                    int delay = 2; if (Math.abs(velX) == MAX_SPEED_X) delay = 1;
                    if (advanceTimer(delay)) { if (animFrame == 1) animFrame = 0; else animFrame = 1; }
                }
                break;
            case 1:
                if (Math.abs(velX) > MAX_SPEED_X >> 1) animFrame = 3;
                else animFrame = 2;
                break;
            case 2:
            case 3:
                int maxFall = MAX_FALL_SPEED; if (mode == 3) maxFall = velY;
                if (bouncing) { animFrame = 4; break; }
                // && binds before ||. While held, the frame advances once per |velY| + 1 ticks, so
                // faster motion animates slower; otherwise it advances every second tick.
                if (jumpHeld && advanceTimer(Math.abs(velY)) || !jumpHeld && advanceTimer(1)) {
                    animFrame++; if (animFrame > 1) animFrame = 0;
                }
                break;
            case 5: {
                // Mode 5 steps every 4 ticks, but holds 71 ticks at state 10 and at -1. State 11
                // jumps to 16, 17 may end the game, 19 leads to -1, and -1 restarts the stage.
                int delay = 3; if (jumpState == 10 || jumpState == -1) delay = 70;
                if (advanceTimer(delay)) {
                    if (jumpState == -1) { this.game.enterMap(); GameScreen.screenState = 15; return; }
                    if (jumpState == 11) jumpState = 16; else jumpState++;
                    if (jumpState == 17) {
                        this.game.playSound(5, 1); if (GameScreen.gameOver) jumpState = -1;
                    }
                    if (jumpState == 19) jumpState = -1;
                }
                return;
            }
            case 8:
                tickCounter++;
                // The attack frame holds 5 ticks. States 14 and 15 then alternate, each hold
                // lasting winFrame + 1 ticks, and the third 14-to-15 switch returns to mode 0.
                if (jumpState < 14 && tickCounter > 4 || jumpState > 13 && tickCounter > winFrame) {
                    tickCounter = 0;
                    if (jumpState == 14) {
                        jumpState = 15; winFrame++;
                        if (winFrame == 3) { mode = 0; jumpState = 0; if (HAS_IDLE_ANIMATION) spriteTimer = 8; }
                    } else { jumpState = 14; }
                    game.refreshSprite();
                }
                break;
            default:
                break;
        }
        // Alternate between jump states 2 and 3
        if (spriteTimer > 0) { spriteTimer--;
            // Jump frames 2 and 3 alternate, holding 4 and 12 ticks; the alternation stops once
            // jumpState is neither.
            if (spriteTimer == 0) { if (jumpState == 2) { jumpState = 3; spriteTimer = 4; }
                else if (jumpState == 3) { jumpState = 2; spriteTimer = 12; }
            }
        }
        // Effect animation
        if (effectVisible) {
            effectTimer++;
            // Effect frames advance every 3 ticks. The quake effect runs from 3 to 6 and
            // refreshes the sprite at 2 only if started below it. The fall effect runs from 0 to
            // 3.
            if (effectTimer > 2) { effectTimer = 0; effectFrame++;
                if (!fellOff) {
                    if (effectFrame == 6) effectVisible = false;
                    else if (effectFrame == 2) this.game.refreshSprite();
                } else if (effectFrame == 3) effectVisible = false;
            }
        }
    }

    /** Advance a tick counter; returns true when limit exceeded. */
    public boolean advanceTimer(int limit) {
        // Every caller shares tickCounter, so this returns true once per limit + 1 calls; limit 2
        // fires on every third call, and limit 0 fires on every call.
        tickCounter++; if (tickCounter > limit) { tickCounter = 0; return true; } return false;
    }

    // ======== Input ========

    /** Set movement direction and start walking. */
    public void pressDirection(int dir) {
        if (mode == 5) return;
        // Friction is skipped on the next physics tick after a press.
        inputHold = 1;
        boolean armed = false;
        // Reversing against the current run clears it and allows acceleration past the speed cap
        // for this press.
        if (pendingDir == GameScreen.oppositeOf(dir)) { pendingDir = -1; armed = true; tickCounter = 3; }
        else if (pendingDir == -1) {
            if (mode == 1) animFrame = 3; else animFrame = 0;
            tickCounter = 3; pendingDir = dir;
        }
        if (mode == 4) { mode = 0; jumpState = 0; if (HAS_IDLE_ANIMATION) spriteTimer = 8; animFrame = 1; }
        // While jumpHeld or bouncing, air control stops at 7 instead of 40.
        int speedCap = MAX_SPEED_X; if (jumpHeld || bouncing) speedCap = MAX_SPEED_AIR;
        if (Math.abs(velX) < speedCap || armed) {
            if (mode == 3) {
                if (dir == 2) { velX -= ACCEL_AIR; }
                else { velX += ACCEL_AIR; }
            } else {
                if (dir == 2) { velX -= ACCEL_GROUND; }
                else { velX += ACCEL_GROUND; }
            }
        }
        facing = dir;
    }


    // ======== Drawing ========

    /** Vertical offset from the physics position to the sprite's top edge. */
    public static final int BODY_OFFSET_Y = 7;

    /** Speech bubble size, then the size of the map's score bubble */
    public static final int SPEECH_W = 28;
    public static final int SPEECH_H = 20;
    public static final int BANNER_W = 37;
    public static final int BANNER_H = 25;
    /** Speech bubble display timer */
    public int bannerTimer;
    public int bannerFrame;

    /** Idle animation tick counter */
    public int idleAnimTick;

    /** Set bubble frame and reset timer. */
    public void setBannerFrame(int frame) {
        bannerFrame = frame; bannerTimer = 20;
    }

    /** Adjust energy, clamp to [0,32], update HUD. */
    public void adjustEnergy(int delta) {
        energy += delta;
        // Energy is clamped to 0..32; the HUD refreshes even when nothing changed.
        if (energy > 32) { energy = 32; } else if (energy < 0) { energy = 0; }
        game.updateHud();
    }

    /** Top-left of the sprite in screen coordinates. */
    public int getPixelX() { return (subPixelX >> 3) - BODY_OFFSET_X; }
    public int getPixelY() { return (subPixelY >> 3) - BODY_OFFSET_Y; }
    public int getDrawX() { return (subPixelX >> 3) - DRAW_OFFSET_X; }
    public int getDrawY() { return (subPixelY >> 3) - DRAW_OFFSET_Y; }
}
